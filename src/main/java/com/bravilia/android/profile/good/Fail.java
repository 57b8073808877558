/*
 * Shows a payment failure and offers a retry. The errorMsg extra is displayed only when
 * CacheCleaner.validate accepts it and it is not blank. The retry button reads the extras left by
 * the calling screen. Promo extras reopen the book or poem promotion choice, or HomePage
 * otherwise; gift_pro_id reopens DescriptionGift for that recipient; anything else reopens
 * DescriptionPlay.
 */
package com.bravilia.android.profile.good;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.profile.promo.book.Choice;
import com.bravilia.android.support.CacheCleaner;

public class Fail extends AppCompatActivity {
    TextView errorView;

    private void showErrorMessage() {
        // Показ сообщения об ошибке
        errorView = findViewById(R.id.textError);
        // A layout without textError leaves the screen with no error line.
        if(errorView == null) return;

        if(getIntent().hasExtra("errorMsg")) {
            final String errorMsg = getIntent().getStringExtra("errorMsg");
            // validate only decides whether to show the text; the raw extra is what gets
            // displayed.
            if (CacheCleaner.validate(errorMsg) != null && !errorMsg.trim().isEmpty()) {
                errorView.setText(getIntent().getStringExtra("errorMsg"));
                errorView.setVisibility(View.VISIBLE);
            } else {
                errorView.setVisibility(View.GONE);
            }
        }else{
            errorView.setVisibility(View.GONE);
        }
    }

    public void onClickGoodFail(View view) {
        switch (view.getId()) {
            case R.id.goodFailBtnAgain:
                // Later extras win: promoted_id with promoted_type overrides poemId, which
                // overrides bookId. Example: with both bookId and poemId set, the type is poem.
                // Any type other than book or poem, or no id, falls through to HomePage.
                if(getIntent().hasExtra("promo")) {
                    String id = null;
                    String type = null;
                    if(getIntent().hasExtra("bookId")) {
                        id = getIntent().getStringExtra("bookId");
                        type = "book";
                    }
                    if(getIntent().hasExtra("poemId")) {
                        id = getIntent().getStringExtra("poemId");
                        type = "poem";
                    }
                    if(getIntent().hasExtra("promoted_id") && getIntent().hasExtra("promoted_type")) {
                        id = getIntent().getStringExtra("promoted_id");
                        type = getIntent().getStringExtra("promoted_type");
                    }
                    if(id != null && type != null){
                        switch (type) {
                            case "book":
                                startActivity(new Intent(getApplicationContext(), Choice.class).putExtra("bookId", id));
                                finish();
                                // Returning here skips the HomePage start below.
                                return;
                            case "poem":
                                startActivity(new Intent(getApplicationContext(), com.bravilia.android.profile.promo.poem.Choice.class).putExtra("poemId", id));
                                finish();
                                return;
                        }
                    }
                    startActivity(new Intent(getApplicationContext(), HomePage.class));
                }else if (getIntent().hasExtra("gift_pro_id")) {
                    startActivity(new Intent(getApplicationContext(), DescriptionGift.class)
                            .putExtra("userId", getIntent().getStringExtra("gift_pro_id")));
                }else {
                    // updatePro is passed through, false when absent.
                    startActivity(new Intent(getApplicationContext(), DescriptionPlay.class)
                            .putExtra("updatePro", getIntent().getBooleanExtra("updatePro", false)));
                }

                // Every retry path closes this screen.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.good_fail);
        showErrorMessage();
    }

}
