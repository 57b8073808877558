/*
 * Holds the click action for a poem's author row.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.ViewModel;

import com.bravilia.android.objects.UserProfile2;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.GlobalApplication;

public class PoemViewModel extends ViewModel {

    /** Opens the poem author's profile, from the application context as PromoStateViewModel does. */
    public void onAuthorClick(UserProfile2 author) {
        // Because this is the application context and not an activity, startActivity needs
        // FLAG_ACTIVITY_NEW_TASK. A null author throws on getId.
        Context context = GlobalApplication.getAppContext();
        context.startActivity(new Intent(context, ProfileViewV2.class)
                .putExtra("userId", author.getId())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
