/*
 * Robolectric tests of the two poem feed screens, run against the Backend rule's server store.
 * Each test seeds a PoemFixture with fourteen published poems, logs the reader in, and starts a
 * feed with intent extras that carry its first items. It then waits on the screen's poems list and
 * its RecyclerView rows. Scrolling to the last row loads the next page, and the asserts check
 * where the promoted or given poems sit and that paging adds the expected number of rows.
 */
package com.bravilia.android.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.objects.BookSummary2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class PoemScrollViewTest {

    @Rule
    public Backend backend = new Backend();

    /** 14 published poems; "Poem 13" is the newest and the most liked */
    private List<Store.Work> poems(PoemFixture fx) {
        List<Store.Work> l = new ArrayList<>(List.of(fx.first, fx.second));
        // Poems 2 to 13 join the fixture's two, giving fourteen in all.
        for (int i = 2; i < 14; i++) l.add(fx.poem("Poem " + i, "Line " + i));
        // Poem i gets i likes from user ids 1000 onward, so Morning has 0, Evening 1 and Poem 13
        // has 13.
        for (int i = 0; i < 14; i++) for (int u = 0; u < i; u++) l.get(i).likes.add(1000 + u);
        return l;
    }

    private static String firstCardTitle(RecyclerView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.poemScrollViewAdapterTitle)).getText().toString();
    }

    @Test
    public void popularFeedShowsThePromotedPoemFirstThenPages() {
        PoemFixture fx = new PoemFixture(backend.server.store());
        List<Store.Work> all = poems(fx);
        PoemFixture.logIn(fx.reader);
        // The promoted entry is built by hand to match the fixture's Morning, with its likes and
        // liked flag at "0".
        BookSummary2 pro = new BookSummary2();
        pro.setId(String.valueOf(fx.first.id));
        pro.setUserId(String.valueOf(fx.poet.id));
        pro.setTitle("Morning");
        pro.setText("The sun comes up");
        pro.setUserAvatar("");
        pro.setUserLastName("Anna Verse");
        pro.setLikes("0");
        pro.setCommentsCount("0");
        pro.setLiked("0");
        ArrayList<BookSummary2> proArray = new ArrayList<>(List.of(pro));
        Intent intent = new Intent().putExtra("type", "popularPoems").putExtra("proArray", proArray)
                .putExtra("startPosition", 0).putExtra("genre", "0");
        PoemScrollView feed = Robolectric.buildActivity(PoemScrollView.class, intent).setup().get();
        // Twelve entries: the promoted poem at index 0, then eleven from the first page of the
        // popular list.
        Backend.waitUntil("the first page", () -> feed.poems.size() == 12);
        RecyclerView list = feed.findViewById(R.id.poemScrollViewRv);
        Backend.waitUntil("the cards", () -> list.getChildCount() > 0);
        assertEquals("Morning", firstCardTitle(list));
        // Index 1 holds the most liked poem, so the regular list after the promotion runs in order
        // of likes.
        assertEquals("Poem 13", feed.poems.get(1).getTitle());

        // A like from the card must reach the server store, where it shows as the reader's id in
        // Morning's likes.
        list.getChildAt(0).findViewById(R.id.poemViewIvLike).performClick();
        Backend.waitUntil("the like", () -> fx.first.likes.contains(fx.reader.id));

        // Showing the last row makes the feed ask for the next page.
        list.scrollToPosition(feed.poems.size() - 1);
        Backend.waitUntil("the next page", () -> feed.poems.size() == 15);
        // The second page brings Poem 2, Evening and Morning. Morning has no likes, so it comes
        // last and shows twice, once as the promotion and once in the regular order: 1 + 14 = 15.
        assertEquals("Morning", feed.poems.get(14).getTitle());
        assertEquals(all.size() + 1, feed.poems.size());
    }

    @Test
    public void newFeedV2KeepsToThePoemsPublishedUpToTheFirstOneSeen() throws Exception {
        PoemFixture fx = new PoemFixture(backend.server.store());
        List<Store.Work> all = poems(fx);
        PoemFixture.logIn(fx.reader);
        OkHttpClient http = new OkHttpClient();
        // Raw JSON of the poet's published poems. Below, the text up to the first "}," is cut out
        // as the first object and wrapped in brackets to make the one-item pro array.
        String pro = http.newCall(new Request.Builder().url(backend.server.url() + "/api/get_all_user_poems.php")
                .post(new FormBody.Builder().add("from", "0").add("user_id", String.valueOf(fx.poet.id)).add("publish", "publish").build())
                .build()).execute().body().string();
        // The first page of the new-poems list, taken before "Later" exists, is handed to the
        // screen as already loaded.
        String firstPage = http.newCall(new Request.Builder().url(backend.server.url() + "/api/get_new_poems_list.php")
                .post(new FormBody.Builder().add("from", "0").add("count_plus_one", "1").build()).build()).execute().body().string();
        fx.poem("Later", "Published after the list was loaded");
        // firsPositionId is the newest poem, Poem 13, and bounds what later pages may bring.
        Intent intent = new Intent().putExtra("type", "newPoems").putExtra("promoPoemsJsonArray", "[]")
                .putExtra("proPoemsJsonArray", "[" + pro.substring(1, pro.indexOf("},") + 1) + "]")
                .putExtra("otherPoemsJsonArray", firstPage).putExtra("firsPositionId", String.valueOf(all.get(13).id))
                .putExtra("startPosition", 3).putExtra("genre", "0");
        PoemScrollViewV2 feed = Robolectric.buildActivity(PoemScrollViewV2.class, intent).setup().get();
        RecyclerView list = feed.findViewById(R.id.poemScrollViewRv);
        Backend.waitUntil("the cards", () -> list.getChildCount() > 0);
        // The pro poem at index 0 is the poet's newest, Poem 13, and the list proper starts again
        // with it at index 1.
        assertEquals("Poem 13", feed.poems.get(0).getTitle());
        assertEquals("Poem 13", feed.poems.get(1).getTitle());
        // With startPosition 3 the first visible card is index 3 of Poem 13, Poem 13, Poem 12,
        // Poem 11.
        assertEquals("Poem 11", firstCardTitle(list));

        list.scrollToPosition(feed.poems.size() - 1);
        // One pro entry plus all 14 poems, with the oldest, Morning, ending the list at index 14.
        Backend.waitUntil("the next page", () -> feed.poems.size() == 15);
        assertEquals("Morning", feed.poems.get(14).getTitle());
        // "Later" was published after the first poem seen, so no page may bring it in.
        for (BookSummary2 p : feed.poems) assertTrue(!p.getTitle().equals("Later"));
    }
}
