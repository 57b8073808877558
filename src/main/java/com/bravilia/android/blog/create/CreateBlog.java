/*
 * Lets the user write a blog text with one optional cropped image, either as a new draft or as an
 * edit of a BookDetail passed in the "blog" extra. For a new blog the draft lives in the
 * "blog_file_settings" preferences (text, image uri, set flag): initViews restores it, onPause
 * stores the text, and Save stores text and image before opening BlogPublishAndSetting. In edit
 * mode the text and attachments are written into the blog object, which is handed on as an extra.
 * An image moves from the plus button through pickImage, the ImagePickerSheet, the CropImage
 * activity and onActivityResult into addAttachment, and updatePlusButtonVisibility hides the plus
 * button while an image is attached.
 */
package com.bravilia.android.blog.create;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.objects.ImageAttachment;
import com.bravilia.android.profile.good.DescriptionPlay;
import com.bravilia.android.profile.settings.RulesActivity;
import com.bravilia.android.support.RoundedImageFactory;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.ImageLoaderSetup;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;

import unnamed.ImagePickerSheet;
import unnamed.DensityUtil;

public class CreateBlog extends AppCompatActivity {
    LinearLayout attachesLayout;
    EditText commentText;
    ImageButton plusButton;
    TextView titleView;

    ImagePickerSheet imagePicker;
    /**
     * Starts true and only loadBlogForEdit sets it false; it decides whether image and text
     * changes go to imageUrl and the draft preferences or into blog.
     */
    boolean isNewBlog = true;
    /**
     * Uri string of the cropped image of a new blog; empty means no image, and Save stores it as
     * "blog_image".
     */
    String imageUrl = "";
    /**
     * Set only from the "blog" intent extra; null for a new blog.
     */
    BookDetail blog;

    /**
     * Dispatches by view id for the back, plus and save buttons.
     */
    public void onClickCreateBlog(View view) {
        switch (view.getId()) {
            case R.id.blogCreateBtnBack:
                onBackPressed();
                break;
            case R.id.blogCreateBtnPlus:
                // The plus button needs a login; a logged-in user whose "login_profit" is not "1"
                // is sent to DescriptionPlay instead of the picker.
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    if ("1".equals(getSharedPreferences("settings", MODE_PRIVATE).getString("login_profit", "0"))) {
                        pickImage();
                    } else startActivity(new Intent(getApplicationContext(), DescriptionPlay.class));
                } else SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                break;
            case R.id.blogCreateBtnSave:
                // Whitespace-only text counts as empty and is rejected with a snackbar.
                if (!commentText.getText().toString().trim().isEmpty()) {
                    if (isNewBlog) {
                        // The trimmed text, imageUrl and set flag are written before the next
                        // screen starts; finish() keeps this screen out of the back stack.
                        getSharedPreferences("blog_file_settings", MODE_PRIVATE).edit()
                                .putString("blog_text", commentText.getText().toString().trim())
                                .putString("blog_image", imageUrl)
                                .putBoolean("blog_is_set", true).apply();
                        startActivity(new Intent(getApplicationContext(), BlogPublishAndSetting.class));
                        finish();
                    } else {
                        // In edit mode nothing goes to preferences; the changed blog travels as
                        // the "blog" extra.
                        blog.setText(commentText.getText().toString().trim());
                        startActivity(new Intent(getApplicationContext(), BlogPublishAndSetting.class).putExtra("blog", blog));
                        finish();
                    }
                } else SnackbarHelper.getInstance().showSnackbar(view, R.string.createBlogEmpty);
                break;
        }
    }

    /**
     * Checks login and "login_profit" again, then the rules flag: until "blog_image_rules" is
     * true, RulesActivity opens with abbreviation "blog_img" and no picker is shown on this tap.
     */
    private void pickImage() {
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
            if ("1".equals(getSharedPreferences("settings", MODE_PRIVATE).getString("login_profit", "0"))) {
                if (!getSharedPreferences("settings", MODE_PRIVATE).getBoolean("blog_image_rules", false))
                    startActivity(new Intent(getApplicationContext(), RulesActivity.class).putExtra("abbreviation", "blog_img"));
                else {
                    // The sheet opens only when both storage-write and camera permissions are
                    // granted; otherwise three permissions are requested with request code 0 and
                    // nothing else happens on this tap.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // Built once and reused on later taps; the camera tile is turned off.
                        if (imagePicker == null)
                            imagePicker = new ImagePickerSheet.Builder(this).setOnImageSelectedListener(new ImagePickerSheet.OnImageSelectedListener() {
                                @Override
                                public void onImageSelected(Uri uri) {
                                    Log.e("uri", uri.toString() + "}");

                                    // Each chosen uri goes to a free-form rectangular crop with no
                                    // guidelines, no padding and no flipping; its result arrives
                                    // in onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                                    CropImage.activity(uri)
                                            .setGuidelines(CropImageView.Guidelines.OFF)
                                            .setFixAspectRatio(false)
                                            .setInitialCropWindowPaddingRatio(0)
                                            .setCropShape(CropImageView.CropShape.RECTANGLE)
                                            .setAllowFlipping(false)
                                            .setCropMenuCropButtonIcon(R.drawable.crop_image_menu_crop)
                                            .start(CreateBlog.this);
                                }
                            }).setShowCameraTile(false).build();
                        imagePicker.show(getSupportFragmentManager());
                    } else
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 0);
                }
            } else plusButton.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a thumbnail plus a detach button to attachesLayout and records the image; called from a
     * crop result and from the draft restore in initViews.
     */
    private void addAttachment(Uri resultUri) {
        RoundedImageView thumbnailImageView = new RoundedImageFactory().createFromUri(this, resultUri);
        attachesLayout.addView(thumbnailImageView);
        //Detach image
        ImageButton detachImageButton = new ImageButton(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) DensityUtil.dpToPx(26),
                (int) DensityUtil.dpToPx(26));
        // A 26dp button with a -13dp left margin shifts half of it back over the thumbnail's right
        // edge, 7dp below its top.
        params.setMargins((int) DensityUtil.dpToPx(-13), (int) DensityUtil.dpToPx(7), 0, 0);
        detachImageButton.setScaleType(ImageView.ScaleType.FIT_XY);
        detachImageButton.setBackground(getResources().getDrawable(R.drawable.ic_detach_image));
        detachImageButton.setLayoutParams(params);
        attachesLayout.addView(detachImageButton);
        detachImageButton.setOnClickListener(detachListener);
        // A new blog keeps just the latest uri; in edit mode an "image" attachment is appended
        // whose caption is the local uri, which is how loadBlogForEdit later tells local images
        // from server ones.
        if (isNewBlog)
            imageUrl = resultUri.toString();
        else if (blog != null) {
            if (blog.getAttachments() == null)
                blog.setAttachments(new ArrayList<ImageAttachment>());
            blog.setPinned(true);
            ImageAttachment attachment = new ImageAttachment();
            attachment.setType("image");
            attachment.setCaption(resultUri.toString());
            blog.getAttachments().add(attachment);
        }
        updatePlusButtonVisibility();
    }

    /**
     * Shared by every detach button and clears everything: all views in attachesLayout and all
     * attachments, not only the tapped image.
     */
    View.OnClickListener detachListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isNewBlog)
                imageUrl = "";
            else if (blog != null) {
                if (blog.getAttachments() == null)
                    blog.setAttachments(new ArrayList<ImageAttachment>());
                // Marks the blog pinned, as addAttachment does, before emptying its list.
                blog.setPinned(true);
                blog.getAttachments().clear();
            }
            attachesLayout.removeAllViews();
            updatePlusButtonVisibility();
        }
    };

    /**
     * Only crop results are handled; a cancelled crop (neither OK nor the error code) changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                addAttachment(result.getUri());
                Log.e("getUrl", result.getUri() + "");
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing 0 for both animations removes the exit transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Any extras switch off draft restore, even without a "blog" extra; without extras the draft
     * is restored only when "blog_is_set" is true.
     */
    private void initViews() {
        attachesLayout = findViewById(R.id.blogCreateLlAttaches);
        plusButton = findViewById(R.id.blogCreateBtnPlus);
        titleView = findViewById(R.id.blogCreateTitle);

        commentText = findViewById(R.id.blogCreateEtText);

        if (getIntent().getExtras() != null) {
            blog = (BookDetail) getIntent().getSerializableExtra("blog");
            if (blog != null)
                loadBlogForEdit();
        } else if (getSharedPreferences("blog_file_settings", MODE_PRIVATE).getBoolean("blog_is_set", false)) {
            commentText.setText(getSharedPreferences("blog_file_settings", MODE_PRIVATE).getString("blog_text", ""));
            // Places the cursor after the restored text.
            commentText.setSelection(commentText.getText().length());
            // An empty "blog_image" means the draft had no image; otherwise addAttachment rebuilds
            // the thumbnail and sets imageUrl again.
            if (!getSharedPreferences("blog_file_settings", MODE_PRIVATE).getString("blog_image", "").isEmpty())
                addAttachment(Uri.parse(getSharedPreferences("blog_file_settings", MODE_PRIVATE).getString("blog_image", "")));
        }
        updatePlusButtonVisibility();
    }

    /**
     * Shows the edit title, fills the text and builds one thumbnail with a detach button per
     * attachment.
     */
    private void loadBlogForEdit() {
        if (blog != null) {
            titleView.setText(R.string.commentEdit);
            commentText.setText(blog.getText());
            isNewBlog = false;
            if (blog.getAttachments() != null)
                for (int i = 0; i < blog.getAttachments().size(); i++) {
                    RoundedImageView thumbnailImageView;
                    // An empty caption marks a server image loaded from its thumb url with disk
                    // caching only; a non-empty caption is a local uri added by addAttachment.
                    if (blog.getAttachments().get(i).getCaption().isEmpty()) {
                        thumbnailImageView = new RoundedImageFactory().createEmpty(this, true);
                        ImageLoader.getInstance().displayImage(blog.getAttachments().get(i).getThumbUrl(), thumbnailImageView, new DisplayImageOptions.Builder().cacheInMemory(false)
                                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());
                    } else
                        thumbnailImageView = new RoundedImageFactory().createFromUri(this, Uri.parse(blog.getAttachments().get(i).getCaption()));
                    attachesLayout.addView(thumbnailImageView);
                    //Detach image
                    ImageButton detachImageButton = new ImageButton(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) DensityUtil.dpToPx(26),
                            (int) DensityUtil.dpToPx(26));
                    params.setMargins((int) DensityUtil.dpToPx(-13), (int) DensityUtil.dpToPx(7), 0, 0);
                    detachImageButton.setScaleType(ImageView.ScaleType.FIT_XY);
                    detachImageButton.setBackground(getResources().getDrawable(R.drawable.ic_detach_image));
                    detachImageButton.setLayoutParams(params);
                    attachesLayout.addView(detachImageButton);
                    detachImageButton.setOnClickListener(detachListener);
                }
        }
    }

    /**
     * When logged out the visibility is left as it is. Example: a new blog with a non-empty
     * imageUrl gets GONE; an edited blog whose attachment list is null or has size 0 gets VISIBLE.
     */
    private void updatePlusButtonVisibility() {
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
            if (isNewBlog) {
                if (imageUrl.isEmpty())
                    plusButton.setVisibility(View.VISIBLE);
                else plusButton.setVisibility(View.GONE);
            } else if (blog != null) {
                if (blog.getAttachments() != null) {
                    if (blog.getAttachments().size() > 0)
                        plusButton.setVisibility(View.GONE);
                    else plusButton.setVisibility(View.VISIBLE);
                } else plusButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_create_new);

        // Must run before initViews, since loadBlogForEdit calls ImageLoader.getInstance().
        ImageLoaderSetup.init(getApplicationContext());

        /**
         * Init views
         */
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the text of a new blog is saved here; the image uri reaches preferences only
        // through Save.
        if (isNewBlog && commentText != null)
            getSharedPreferences("blog_file_settings", MODE_PRIVATE).edit()
                    .putString("blog_text", commentText.getText().toString().trim())
                    .putBoolean("blog_is_set", true).apply();
    }
}
