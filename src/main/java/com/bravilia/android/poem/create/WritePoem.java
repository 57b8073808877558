/*
 * Runs a screen where the user writes a new poem or edits an existing one, with an optional
 * cropped cover image. When a poem arrives in the launch intent it fills the fields; otherwise it
 * restores a local draft kept in the "settings_poem" preferences, which onPause keeps up to date.
 * Save, delete and unpublish each start one AsyncTask that posts a multipart form and handles the
 * reply on the UI thread. Those tasks read the shared fields titleText, bodyText, poem, hasCover,
 * coverBitmap and unpublishing, so the click handlers must set these before a task starts.
 * Publishing and settings go to PoemPublishAndSetting, which may return a new poem.
 */
package com.bravilia.android.poem.create;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SessionManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.GenreResolver2;
import unnamed.TitleValidator;

public class WritePoem extends AppCompatActivity
{
	/**
	 * Locally picked cover, already scaled and converted; it is uploaded only while hasCover is
	 * also true. A cover shown from the poem's URL never sets it.
	 */
	Bitmap coverBitmap;
	
	EditText titleEdit, textEdit;

	AlertDialog warningDialog;

	Toolbar toolbar;

	ImageButton backButton;

	ImageView coverImage;

	TextView titleView, saveButton, publishButton, coverMask;

	ProgressBar progressBar;

	/**
	 * Trimmed title and body taken from the edit fields by the click handlers and read later by
	 * the create and update tasks. serverName prefixes the cover and avatar paths rebuilt from
	 * server replies.
	 */
	String titleText, bodyText, serverName;

	MenuItem unpublishMenuItem;

	/**
	 * maxImageSize caps the longer side of a picked cover. poemRequestCode matches the
	 * PoemPublishAndSetting result in onActivityResult.
	 */
	int
		maxImageSize = 1280,
		jpegQuality = 80,
		poemRequestCode = 123;

	TitleValidator titleValidator = new TitleValidator();

	/**
	 * hasCover drives the light-on-dark styling and gates the cover upload. coverSet records that
	 * the user picked a new cover and is passed on as "isSetCover". unpublishing switches
	 * UpdatePoemTask to a status-only request and is reset when that task finishes.
	 */
	boolean hasCover = false, unpublishing = false, coverSet = false;

	/**
	 * At most one task of each kind is tracked. Starting a new one cancels the old one, and
	 * onDestroy cancels all three.
	 */
	CreatePoemTask createTask;

	UpdatePoemTask updateTask;

	DeletePoemTask deleteTask;

	/**
	 * Null for a poem that has not been saved yet. Its presence chooses create over update,
	 * controls the draft handling in onPause, and it is replaced by the object parsed from each
	 * successful server reply.
	 */
	BookSummary2 poem;

	/**
	 * Draws source at the origin into a new bitmap of the same size with the given config. With
	 * RGB_565 the copy has no alpha channel, so any transparency in the source is lost.
	 */
	private Bitmap flattenOnBlack(Bitmap source, Bitmap.Config config)
	{
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		canvas.drawBitmap(source, 0f, 0f, paint);
		return result;
	}

	/**
	 * Shows progress and disables Save until onPostExecute turns it back on. cancel(false) does
	 * not interrupt a running request, but it keeps that task's onPostExecute from running, so
	 * only the newest task updates the screen.
	 */
	private void startCreate()
	{
		progressBar.setVisibility(View.VISIBLE);

		saveButton.setClickable(false);

		if (createTask != null)
		{
			createTask.cancel(false);
		}
		createTask = new CreatePoemTask();

		createTask.execute();
	}

	/**
	 * A poem with no server id has nothing to delete. The screen goes straight to the user's
	 * profile, using the "id" from the "settings" preferences, and closes.
	 */
	private void deletePoem()
	{
		if (poem == null || poem.getId() == null)
		{
			getSharedPreferences("settings_poem", MODE_PRIVATE).edit().clear().apply();

			titleEdit.setText("");

			textEdit.setText("");

			startActivity(
				new Intent(getApplicationContext(), ProfileViewV2.class)
				.putExtra("userId", getSharedPreferences("settings", MODE_PRIVATE).getString("id", "")));

			finish();
		}

		else
		{
			// A stored poem is deleted on the server. DeletePoemTask closes the screen only when
			// the reply is "1".
			progressBar.setVisibility(View.VISIBLE);

			saveButton.setClickable(false);

			if (deleteTask != null)
			{
				deleteTask.cancel(false);
			}
			deleteTask = new DeletePoemTask();

			deleteTask.execute();
		}
	}

	// Loads the image and scales it down so that neither side exceeds maxImageSize
	private Bitmap loadScaledBitmap(Uri uri)
	{
		Bitmap source;
		try
		{
			source = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);

			int
				height = source.getHeight(),
				width = source.getWidth();

			if (height > maxImageSize || width > maxImageSize)
			{
				int
					scaledHeight,
					scaledWidth;

				if (height > width)
				{
					scaledHeight = maxImageSize;

					scaledWidth = Math.round(maxImageSize / ((float)height / width));
				}

				else
				{
					scaledHeight = Math.round(maxImageSize / ((float)width / height));

					scaledWidth = maxImageSize;
				}

				// The last argument is false, so scaling uses no bilinear filtering.
				source = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, false);
			}

			return flattenOnBlack(source, Bitmap.Config.RGB_565);
		}

		catch (IOException e)
		{
			// Read failures and out-of-memory errors are only logged, and the method returns null.
			// Callers then show no image while still setting hasCover.
			Log.e("", "-- Error in setting image");
		}

		catch(OutOfMemoryError oom)
		{
			Log.e("", "-- OOM Error in setting image");
		}

		return null;
	}
	
	/**
	 * Must run after setContentView, since every view lookup here depends on the poem_write
	 * layout.
	 */
	private void initViews()
	{
		backButton = findViewById(R.id.writePoemBtnBack);
		
		toolbar = findViewById(R.id.writePoemToolBar);

		toolbar.setTitle("");

		setSupportActionBar(toolbar);

		titleView = findViewById(R.id.writePoemTitle);

		publishButton = findViewById(R.id.writePoemBtnPublish);

		saveButton = findViewById(R.id.writePoemBtnSave);

		serverName = getResources().getString(R.string.server_name);

		progressBar = findViewById(R.id.writePoemPb);

		coverImage = findViewById(R.id.writePoemCover);

		coverMask = findViewById(R.id.writePoemCoverMask);

		titleEdit = findViewById(R.id.writePoemEtTitle);

		textEdit = findViewById(R.id.writePoemEtText);

		// Applies the no-cover styling first, so fillFromPoem or the draft restore below only has
		// to switch to the cover styling.
		updateCoverVisibility();

		// A launch with any extras is treated as editing. The local draft is restored only when
		// the intent has no extras at all, so a launch with extras but no "poem" starts empty.
		if (getIntent().getExtras() != null)
		{
			poem = (BookSummary2) getIntent().getSerializableExtra("poem");

			if (poem != null)
			{
				fillFromPoem();
			}
		}

		else
		{
			titleEdit.setText(getSharedPreferences("settings_poem", MODE_PRIVATE).getString("save_poem_title", ""));

			textEdit.setText(getSharedPreferences("settings_poem", MODE_PRIVATE).getString("save_poem_text", ""));

			// The draft keeps the crop result URI, not the image itself, so the cover is decoded
			// and scaled again from that URI.
			if (!getSharedPreferences("settings_poem", MODE_PRIVATE).getString("save_poem_url", "").isEmpty())
			{
				coverBitmap = loadScaledBitmap(Uri.parse(getSharedPreferences("settings_poem", MODE_PRIVATE).getString("save_poem_url", "")));

				coverImage.setImageBitmap(null);

				coverImage.setImageBitmap(coverBitmap);

				hasCover = true;

				coverSet = true;

				updateCoverVisibility();
			}
		}
	}

	/**
	 * A cover sits behind the text, so both edit fields switch to white text with half-white
	 * hints. Without a cover they use black text with half-black hints.
	 */
	private void updateCoverVisibility()
	{
		if (hasCover)
		{
			coverImage.setVisibility(View.VISIBLE);

			coverMask.setVisibility(View.VISIBLE);

			titleEdit.setTextColor(getResources().getColor(R.color.white));

			textEdit.setTextColor(getResources().getColor(R.color.white));

			titleEdit.setHintTextColor(getResources().getColor(R.color.white_50));

			textEdit.setHintTextColor(getResources().getColor(R.color.white_50));
		}

		else
		{
			coverImage.setVisibility(View.GONE);

			coverMask.setVisibility(View.GONE);

			titleEdit.setTextColor(getResources().getColor(R.color.black));

			textEdit.setTextColor(getResources().getColor(R.color.black));

			titleEdit.setHintTextColor(getResources().getColor(R.color.black_50));

			textEdit.setHintTextColor(getResources().getColor(R.color.black_50));
		}
	}

	/**
	 * Shows the existing cover from its URL with disk caching only. It sets hasCover but leaves
	 * coverBitmap null, so an unchanged remote cover is never uploaded again.
	 */
	private void fillFromPoem()
	{
		titleEdit.setText(poem.getTitle());

		textEdit.setText(poem.getText());

		if (!poem.getCoverUrl().isEmpty())
		{
			ImageLoader.getInstance().displayImage(
				poem.getCoverUrl(), coverImage,
				new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.cover_preload_white)
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build());

			hasCover = true;

			updateCoverVisibility();
		}
	}

	/**
	 * Does nothing until the poem, its slug, the options menu item and the publish button all
	 * exist. It is called again after the menu is built and after an unpublish. A slug of
	 * "publish" hides the publish button and shows the unpublish item; any other slug does the
	 * reverse.
	 */
	private void updateUnpublishVisibility()
	{
		if (poem != null)
		{
			if (poem.getSlug() != null)
			{
				if (unpublishMenuItem != null)
				{
					if (publishButton != null)
					{
						if (poem.getSlug().equals("publish"))
						{
							publishButton.setVisibility(View.GONE);
							unpublishMenuItem.setVisible(true);
						}

						else
						{
							publishButton.setVisibility(View.VISIBLE);
							unpublishMenuItem.setVisible(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a confirmation dialog from a custom layout on a transparent window background. Either
	 * button closes it, and only submit starts the unpublish update.
	 */
	private void showUnpublishDialog()
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setCancelable(true);

		LayoutInflater inflater = getLayoutInflater();

		View dialogLayout = inflater.inflate(
			R.layout.promo_warning_unpublish_poem,
			null,
			false);

		Button
			submit = dialogLayout.findViewById(R.id.promoWarningUnPublishBtnSubmit),
			cancel = dialogLayout.findViewById(R.id.promoWarningUnPublishBtnCancel);

		View.OnClickListener unpublishClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch(v.getId())
				{
					case R.id.promoWarningUnPublishBtnSubmit:
						
						unpublishing = true;

						startUpdate();

						break;

					case R.id.promoWarningUnPublishBtnCancel:
					break;
				}

				if (warningDialog != null)
				{
					warningDialog.cancel();
				}
			}
		};

		submit.setOnClickListener(unpublishClickListener);

		cancel.setOnClickListener(unpublishClickListener);

		dialogBuilder.setView(dialogLayout);

		warningDialog = dialogBuilder.create();

		Window window = warningDialog.getWindow();

		if (window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		if (warningDialog != null)
		{
			warningDialog.show();
		}
	}

	private void startUpdate()
	{
		progressBar.setVisibility(View.VISIBLE);

		saveButton.setClickable(false);

		if (updateTask != null)
		{
			updateTask.cancel(false);
		}
		updateTask = new UpdatePoemTask();

		updateTask.execute();
	}

	/**
	 * The color argument is a color resource id, not a color value, because it is resolved through
	 * getResources().getColor.
	 */
	public void showSnackbar(String text, int color)
	{
		Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT);
		TextView
			snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
		snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
		snackbarText.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
		snackbarText.setTextColor(getResources().getColor(color));
		snackbar.show();
	}

	/**
	 * Compresses at fixed JPEG quality 50 and returns Base64 with DEFAULT flags, which wraps
	 * lines. The result is sent as the "cover" form field.
	 */
	public String encodeBitmap(Bitmap imageBitmap)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		imageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);

		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// CROP_IMAGE_ACTIVITY_REQUEST_CODE is the crop result from CropImage. On success the cover
		// is loaded and its URI is saved in the draft preferences, so it survives a restart.
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
		{
			CropImage.ActivityResult result = CropImage.getActivityResult(data);

			if (resultCode == RESULT_OK)
			{
				coverBitmap = loadScaledBitmap(result.getUri());

				coverImage.setImageBitmap(null);

				coverImage.setImageBitmap(coverBitmap);

				hasCover = true;

				coverSet = true;

				updateCoverVisibility();

				getSharedPreferences("settings_poem", MODE_PRIVATE).edit().putString("save_poem_url", result.getUri().toString()).apply();
			}
		}

		Log.e("requestCode", requestCode + " " + resultCode);

		// On success PoemPublishAndSetting may send back an updated poem. Any other result,
		// including a cancel, closes this screen as well.
		if (requestCode == poemRequestCode)
		{
			if (resultCode == RESULT_OK)
			{
				if (data != null)
				{
					poem = (BookSummary2) data.getExtras().get("poem");
				}
			}

			else
			{
				finish();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the options menu items. The settings item runs the same checks as Publish, in order:
	 * title not empty, title valid, body not empty. It then opens PoemPublishAndSetting in
	 * settings mode and waits for its result instead of finishing.
	 */
	public void onClickPoemView(MenuItem mi)
	{
		switch (mi.getItemId())
		{
			case R.id.poemViewMenuSettings:

				titleText = titleEdit.getText().toString().trim();

				bodyText = textEdit.getText().toString().trim();

				if (!titleText.isEmpty())
				{
					if (titleValidator.validate(titleText))
					{
						if (!bodyText.isEmpty())
						{
							if (poem != null)
							{
								poem.setText(bodyText);

								poem.setTitle(titleText);
							}
							
							Intent intent = new Intent(this, PoemPublishAndSetting.class);

							intent.putExtra("isSetCover", coverSet);

							intent.putExtra("titleRequest", titleText);

							intent.putExtra("textRequest", bodyText);

							intent.putExtra("poem", poem);

							intent.putExtra("isSetting", true);
							
							startActivityForResult(intent, poemRequestCode);
						}

						else
						{
							showSnackbar(getString(R.string.writePoemErrorTextEmpty), R.color.registration_tv_status_error);
						}
					}

					else
					{
						showSnackbar(getString(R.string.writePoemErrorTitleValidation), R.color.registration_tv_status_error);
					}
				}

				else
				{
					showSnackbar(getString(R.string.writePoemErrorTitleEmpty), R.color.registration_tv_status_error);
				}

			break;

			case R.id.poemViewMenuDelete:

				new AlertDialog.Builder(this)
					.setTitle(R.string.writePoemIsDeletePoem)
					.setPositiveButton(R.string.commentEditYes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							deletePoem();
						}
					})
					.setNegativeButton(R.string.commentEditNo, null)
					.create()
					.show();

			break;

			case R.id.poemViewMenuUnpublish:

				// The confirmation dialog appears only when the subtitle is "access" or "waiting".
				// For any other subtitle the unpublish runs at once. This branch needs poem to be
				// non-null.
				if (poem.getSubtitle().equals("access") || poem.getSubtitle().equals("waiting"))
				{
					showUnpublishDialog();
				}

				else
				{
					unpublishing = true;

					startUpdate();
				}

			break;
		}
	}

	/**
	 * Handles the screen's buttons. Add Cover opens a fixed 9:16 crop. Publish validates the
	 * input, hands it to PoemPublishAndSetting and finishes this screen. Save validates the input
	 * and then creates or updates the poem.
	 */
	public void onClickWritePoem(View btn)
	{
		switch(btn.getId())
		{
			case R.id.writePoemBtnBack :
				onBackPressed();
			break;

			case R.id.writePoemBtnAddCover:

				CropImage.activity()
				.setGuidelines(CropImageView.Guidelines.OFF)
				.setFixAspectRatio(true)
				.setCropShape(CropImageView.CropShape.RECTANGLE)
				.setAllowFlipping(false)
				.setCropMenuCropButtonIcon(R.drawable.crop_image_menu_crop)
				.setAspectRatio(9, 16)
				.start(this);

			break;

			case R.id.writePoemBtnPublish:

				titleText = titleEdit.getText().toString().trim();

				bodyText = textEdit.getText().toString().trim();

				if (!titleText.isEmpty())
				{
					if (titleValidator.validate(titleText))
					{
						if (!bodyText.isEmpty())
						{
							// The edited text is copied into the poem before it is serialized into
							// the intent, so the next screen sees the current edits.
							if (poem != null)
							{
								poem.setText(bodyText);

								poem.setTitle(titleText);
							}

							Intent intent = new Intent(this, PoemPublishAndSetting.class);

							intent.putExtra("isSetCover", coverSet);

							intent.putExtra("titleRequest", titleText);

							intent.putExtra("textRequest", bodyText);

							intent.putExtra("poem", poem);

							startActivity(intent);

							finish();
						}

						else
						{
							showSnackbar(getString(R.string.writePoemErrorTextEmpty), R.color.registration_tv_status_error);
						}
					}

					else
					{
						showSnackbar(getString(R.string.writePoemErrorTitleValidation), R.color.registration_tv_status_error);
					}
				}

				else
				{
					showSnackbar(getString(R.string.writePoemErrorTitleEmpty), R.color.registration_tv_status_error);
				}

			break;

			case R.id.writePoemBtnSave:

				titleText = titleEdit.getText().toString().trim();

				bodyText = textEdit.getText().toString().trim();

				if (!titleText.isEmpty())
				{
					if (titleValidator.validate(titleText))
					{
						if (!bodyText.isEmpty())
						{
							if (poem == null)
							{
								startCreate();
							}
							
							else
							{
								// Skips the network when the trimmed title and text match the poem
								// and no local cover is waiting. A cover shown only from its URL
								// leaves coverBitmap null, so it counts as unchanged.
								if (poem.getTitle().trim().equals(titleText.trim()) && poem.getText().trim().equals(bodyText.trim()) && (!hasCover || coverBitmap == null))
								{
									Toast.makeText(this, R.string.writePoemIsSaved, Toast.LENGTH_SHORT).show();
								}

								else
								{
									startUpdate();
								}
							}
						}

						else
						{
							showSnackbar(getString(R.string.writePoemErrorTextEmpty), R.color.registration_tv_status_error);
						}
					}

					else
					{
						showSnackbar(getString(R.string.writePoemErrorTitleValidation), R.color.registration_tv_status_error);
					}
				}

				else
				{
					showSnackbar(getString(R.string.writePoemErrorTitleEmpty), R.color.registration_tv_status_error);
				}

			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.poem_write);

		// The image loader is set up before initViews, because fillFromPoem may display a cover
		// through ImageLoader right away.
		ImageLoaderSetup.initImageLoader(getApplicationContext());

		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.poem_view_menu, menu);

		// The menu is shared with the poem viewing screen, so publish, edit and copy are hidden
		// here. The unpublish item starts hidden, and only updateUnpublishVisibility can show it.
		menu.findItem(R.id.poemViewMenuPublish).setVisible(false);
		menu.findItem(R.id.poemViewMenuEdit).setVisible(false);

		unpublishMenuItem = menu.findItem(R.id.poemViewMenuUnpublish);

		unpublishMenuItem.setVisible(false);

		updateUnpublishVisibility();

		MenuItem copy = menu.findItem(R.id.poemViewMenuCopy);

		if (copy != null)
		{
			copy.setVisible(false);
		}

		// Below API 21 the toolbar's overflow icon is replaced with a white drawable.
		if(Build.VERSION.SDK_INT < 21)
		{
			toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_menu_white_png));
		}

		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (updateTask != null)
		{
			updateTask.cancel(false);
		}

		if (createTask != null)
		{
			createTask.cancel(false);
		}

		if (deleteTask != null)
		{
			deleteTask.cancel(false);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Only a poem that has not been saved yet keeps a local draft of its title and text. A
		// poem being edited relies on its server copy.
		if (poem == null)
		{
			SharedPreferences.Editor editor = getSharedPreferences("settings_poem", MODE_PRIVATE).edit();

			editor.putString("save_poem_title", titleEdit.getText().toString().trim());

			editor.putString("save_poem_text", textEdit.getText().toString().trim());

			editor.apply();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState.getSerializable("poem") != null)
		{
			poem = (BookSummary2) savedInstanceState.getSerializable("poem");

			// A remote cover is shown only if none is displayed yet. The draft's saved crop URI is
			// then decoded too; if that preference is empty the decode fails and coverBitmap
			// becomes null.
			if (poem != null && coverImage != null && !poem.getCoverUrl().isEmpty() && !hasCover)
			{
				ImageLoader.getInstance().displayImage(
					poem.getCoverUrl(), coverImage,
					new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.empty_avatar)
					.cacheInMemory(false)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build());

				coverBitmap = loadScaledBitmap(Uri.parse(getSharedPreferences("settings_poem", MODE_PRIVATE).getString("save_poem_url", "")));

				hasCover = true;

				coverSet = coverBitmap != null;

				updateCoverVisibility();
			}
		}

		else
		{
			Log.e("poem null", "poem ");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		ImageLoaderSetup.initImageLoader(getApplicationContext());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putSerializable("poem", poem);

		Log.e("poem ", "poem " + poem);
	}

	private class CreatePoemTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... voids)
		{
			// Sends the title, the body and the user's "id" and "id2" from the "settings"
			// preferences. Missing preference values are sent as empty strings.
			MultipartBody.Builder builder =
				new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("title", titleText)
				.addFormDataPart("text", bodyText)
				.addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
				.addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));

			// A cover goes out only when the user picked one locally, as an "is_set_cover" flag
			// plus the Base64 JPEG.
			if (hasCover && coverBitmap != null)
			{
				builder.addFormDataPart("is_set_cover", "1");

				builder.addFormDataPart("cover",  encodeBitmap(coverBitmap));
			}
								
			RequestBody requestBody = builder.build();

			// The later post() call replaces the empty body set by method(), so the multipart form
			// is what gets sent.
			Request request = new Request.Builder()
			.url("https://www.app-server.example/api/create_new_poem.php")
			.method("POST", RequestBody.create(null, new byte[0]))
			.post(requestBody)
			.build();

			Response response;

			try
			{
				response = HttpClientHolder.getClient().newCall(request).execute();

				// Any non-200 status, or an IOException, becomes an empty string, which
				// onPostExecute shows as a connection error. The body is closed on both status
				// paths.
				if (response.code() == 200)
				{
					String result = "";

					if (response.body() != null)
					{
						result = response.body().string();

						response.body().close();
					}

					return result;
				}

				else
				{
					Log.e("resp", " \ncode " + response.code());

					if (response.body() != null)
					{
						response.body().close();
					}

					return "";
				}
			}

			catch (IOException e)
			{
				e.printStackTrace();

				return "";
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			progressBar.setVisibility(View.GONE);

			saveButton.setClickable(true);

			if (result.isEmpty())
			{
				showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
			}

			else
			{
				Log.e("Ответ стих", result);

				// A reply of "0" clears the session and opens Authorization with NEW_TASK and
				// CLEAR_TASK, which removes this screen and the rest of the back stack. A reply of
				// "01" shows the same snackbar as a failed request.
				if (result.equals("0"))
				{
					SessionManager sessionManager = SessionManager.getInstance((Context)new WeakReference(getApplicationContext()).get());

					sessionManager.clearSession();

					startActivity(new Intent((Context)new WeakReference(getApplicationContext()).get(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				}

				else if (result.equals("01"))
				{
					showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
				}

				else
				{
					try
					{
						// Any other reply is parsed as a JSON array whose first object becomes the
						// new poem. A JSONException is only logged, which leaves the draft and the
						// cover state as they were.
						JSONArray jsonArray = new JSONArray(result);
						
						poem = new BookSummary2();

						poem.setId(jsonArray.getJSONObject(0).getString("id"));

						poem.setUserId(jsonArray.getJSONObject(0).getString("user_id"));

						poem.setViews(jsonArray.getJSONObject(0).getString("views"));

						poem.setTitle(jsonArray.getJSONObject(0).getString("title"));

						poem.setText(jsonArray.getJSONObject(0).getString("text"));

						poem.setSlug(jsonArray.getJSONObject(0).getString("status"));

						poem.setCoverUrl(jsonArray.getJSONObject(0).getString("cover"));

						// The raw "genres" string is stored through setCoverThumb and split on ';'
						// further down. The "updated_at" and "date_publish" values go into
						// setSortOrder and setUpdatedAt.
						poem.setCoverThumb(jsonArray.getJSONObject(0).getString("genres"));

						poem.setAgeStatus(jsonArray.getJSONObject(0).getString("age_status"));

						poem.setSortOrder(jsonArray.getJSONObject(0).getString("updated_at"));

						poem.setUpdatedAt(jsonArray.getJSONObject(0).getString("date_publish"));

						poem.setUserAvatar(jsonArray.getJSONObject(0).getString("avatar"));

						poem.setUserFirstName(jsonArray.getJSONObject(0).getString("username"));

						poem.setLang(jsonArray.getJSONObject(0).getString("lang"));

						poem.setCopyright(jsonArray.getJSONObject(0).getString("copyright"));

						poem.setRawJson(jsonArray.getJSONObject(0).getString("tags"));

						// The literal string "null" marks a missing name part. Example: first
						// "Ann" with last "null" gives "Ann " with its trailing space kept. When
						// both are "null", or the first is empty and the last is "null", the
						// result is "" or " ", and it falls back to "username".
						String userName = "";

						if(!jsonArray.getJSONObject(0).getString("first_name").equals("null"))
						{
							userName += jsonArray.getJSONObject(0).getString("first_name").trim() + " ";
						}

						if(!jsonArray.getJSONObject(0).getString("last_name").equals("null"))
						{
							userName += jsonArray.getJSONObject(0).getString("last_name").trim();
						}

						if (userName.equals(" ") || userName.isEmpty())
						{
							userName = jsonArray.getJSONObject(0).getString("username");
						}

						poem.setUserLastName(userName);

						String coverUrl = poem.getCoverUrl();

						// Cover and avatar file names are turned into full paths under serverName
						// plus "uploads/user_<userId>/". The values "null", "" and " " become an
						// empty string, which the views treat as no image.
						if (coverUrl.equals("null") || coverUrl.isEmpty() || coverUrl.equals(" "))
						{
							poem.setCoverUrl("");
						}

						else
						{
							poem.setCoverUrl(serverName + "uploads/user_" + poem.getUserId() + "/covers/" + coverUrl);
						}

						String avatarUrl = poem.getUserAvatar();

						if (avatarUrl.equals("null") || avatarUrl.isEmpty() || avatarUrl.equals(" "))
						{
							poem.setUserAvatar("");
						}

						else
						{
							poem.setUserAvatar(serverName + "uploads/user_" + poem.getUserId() + "/avatar/" + avatarUrl);
						}

						String[] genreList = poem.getCoverThumb().split(";");

						// Element 0 of the split is always skipped. Example: "x;a;b" gives the
						// names for a and b joined by ", ". A string without ';' leaves the genre
						// names unset.
						for (int j = 1; j < genreList.length; j++)
						{
							if (j == 1)
							{
								poem.setGenreNames(getResources().getString(GenreResolver2.resolve(genreList[j])));
							}

							else
							{
								poem.setGenreNames(poem.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(genreList[j])));
							}
						}

						// After a successful save the cover counts as uploaded, so a later Save
						// will not send it again. The draft preferences are cleared, and
						// user_poems_need_reload is set to true so the poem lists load fresh data.
						hasCover = false;
						
						coverSet = false;
						
						Toast.makeText(WritePoem.this, R.string.editChapterTextSave, Toast.LENGTH_SHORT).show();

						getSharedPreferences("settings_poem", MODE_PRIVATE).edit().clear().apply();
						
						getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("user_poems_need_reload", true).apply();
					}

					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private class UpdatePoemTask extends AsyncTask<Void, Void, String>
	{
		Bitmap sentCover;

		@Override
		protected void onPreExecute()
		{
			sentCover = coverBitmap;
		}

		@Override
		protected String doInBackground(Void... voids)
		{
			// Identifies the poem by "poem_id" and the user by "id" and "id2". It needs poem to
			// have an id, because poem.getId() is read on the background thread.
			MultipartBody.Builder builder =
				new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("poem_id", poem.getId())
				.addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
				.addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));

			// An unpublish sends only the "status" field. Otherwise only the fields that changed
			// are sent: the title or text when its trimmed form differs from the poem's, and the
			// cover when one was picked locally.
			if (unpublishing)
			{
				builder.addFormDataPart("status", "unpublish");
			}

			else
			{
				if (!poem.getTitle().trim().equals(titleText.trim()))
				{
					builder.addFormDataPart("title", titleText);
				}

				if (!poem.getText().trim().equals(bodyText.trim()))
				{
					builder.addFormDataPart("text", bodyText);
				}

				if (hasCover && coverBitmap != null)
				{
					builder.addFormDataPart("is_set_cover", "1");

					builder.addFormDataPart("cover",  encodeBitmap(coverBitmap));
				}
			}

			RequestBody requestBody = builder.build();

			Request request = new Request.Builder()
			.url("https://www.app-server.example/api/update_poem.php")
			.method("POST", RequestBody.create(null, new byte[0]))
			.post(requestBody)
			.build();

			Response response;

			try
			{
				response = HttpClientHolder.getClient().newCall(request).execute();

				if (response.code() == 200)
				{
					String result = "";

					if (response.body() != null)
					{
						result = response.body().string();

						response.body().close();
					}

					return result;
				}

				else
				{
					Log.e("resp", " \ncode " + response.code());

					if (response.body() != null)
					{
						response.body().close();
					}

					return "";
				}
			}

			catch (IOException e)
			{
				e.printStackTrace();

				return "";
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			progressBar.setVisibility(View.GONE);

			saveButton.setClickable(true);

			// Clears unpublishing before showing the connection error, so a later Save does not
			// turn into an unpublish.
			if (result.isEmpty())
			{
				unpublishing = false;
				showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
			}

			else
			{
				if (result.equals("0"))
				{
					SessionManager sessionManager = SessionManager.getInstance((Context)new WeakReference(getApplicationContext()).get());

					sessionManager.clearSession();

					startActivity(new Intent((Context)new WeakReference(getApplicationContext()).get(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				}

				else if (result.equals("01"))
				{
					showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
				}

				else
				{
					try
					{
						// The reply is parsed exactly as in CreatePoemTask and replaces poem, so
						// the next Save compares against the values the server returned.
						JSONArray jsonArray = new JSONArray(result);

						poem = new BookSummary2();

						poem.setId(jsonArray.getJSONObject(0).getString("id"));

						poem.setUserId(jsonArray.getJSONObject(0).getString("user_id"));

						poem.setViews(jsonArray.getJSONObject(0).getString("views"));

						poem.setTitle(jsonArray.getJSONObject(0).getString("title"));

						poem.setText(jsonArray.getJSONObject(0).getString("text"));

						poem.setSlug(jsonArray.getJSONObject(0).getString("status"));

						poem.setCoverUrl(jsonArray.getJSONObject(0).getString("cover"));

						poem.setCoverThumb(jsonArray.getJSONObject(0).getString("genres"));

						poem.setAgeStatus(jsonArray.getJSONObject(0).getString("age_status"));

						poem.setSortOrder(jsonArray.getJSONObject(0).getString("updated_at"));

						poem.setUpdatedAt(jsonArray.getJSONObject(0).getString("date_publish"));

						poem.setUserAvatar(jsonArray.getJSONObject(0).getString("avatar"));

						poem.setUserFirstName(jsonArray.getJSONObject(0).getString("username"));

						poem.setLang(jsonArray.getJSONObject(0).getString("lang"));

						poem.setCopyright(jsonArray.getJSONObject(0).getString("copyright"));

						poem.setRawJson(jsonArray.getJSONObject(0).getString("tags"));

						String userName = "";

						if(!jsonArray.getJSONObject(0).getString("first_name").equals("null"))
						{
							userName += jsonArray.getJSONObject(0).getString("first_name").trim() + " ";
						}

						if(!jsonArray.getJSONObject(0).getString("last_name").equals("null"))
						{
							userName += jsonArray.getJSONObject(0).getString("last_name").trim();
						}

						if (userName.equals(" ") || userName.isEmpty())
						{
							userName = jsonArray.getJSONObject(0).getString("username");
						}

						poem.setUserLastName(userName);

						String coverUrl = poem.getCoverUrl();

						if (coverUrl.equals("null") || coverUrl.isEmpty() || coverUrl.equals(" "))
						{
							poem.setCoverUrl("");
						}

						else
						{
							poem.setCoverUrl(serverName + "uploads/user_" + poem.getUserId() + "/covers/" + coverUrl);
						}

						String avatarUrl = poem.getUserAvatar();

						if (avatarUrl.equals("null") || avatarUrl.isEmpty() || avatarUrl.equals(" "))
						{
							poem.setUserAvatar("");
						}

						else
						{
							poem.setUserAvatar(serverName + "uploads/user_" + poem.getUserId() + "/avatar/" + avatarUrl);
						}

						String[] genreList = poem.getCoverThumb().split(";");

						for (int j = 1; j < genreList.length; j++)
						{
							if (j == 1)
							{
								poem.setGenreNames(getResources().getString(GenreResolver2.resolve(genreList[j])));
							}

							else
							{
								poem.setGenreNames(poem.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(genreList[j])));
							}
						}

						// After an unpublish the new status slug is applied to the publish button
						// and menu item. After a normal save the local cover is marked as uploaded
						// instead.
						if (unpublishing)
						{
							Toast.makeText(WritePoem.this, R.string.writePoemUnPublished, Toast.LENGTH_SHORT).show();

							updateUnpublishVisibility();
						}

						else
						{
							if (coverBitmap == sentCover)
							{
								hasCover = false;

								coverSet = false;
							}

							Toast.makeText(WritePoem.this, R.string.editChapterTextSave, Toast.LENGTH_SHORT).show();
						}

						getSharedPreferences("settings_poem", MODE_PRIVATE).edit().clear().apply();
						
						getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("user_poems_need_reload", true).apply();
					}

					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			}

			// Runs after every reply, so the next update is a normal save unless the unpublish
			// path sets the flag again.
			unpublishing = false;
		}
	}

	private class DeletePoemTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... voids)
		{
			// Sends only the poem id and the user credentials. deletePoem starts this task only
			// after checking that the id is non-null.
			MultipartBody.Builder builder =
				new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("poem_id", poem.getId())
				.addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
				.addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));

			RequestBody requestBody = builder.build();

			Request request = new Request.Builder()
			.url("https://www.app-server.example/api/delete_poem.php")
			.method("POST", RequestBody.create(null, new byte[0]))
			.post(requestBody)
			.build();

			Response response;

			try
			{
				response = HttpClientHolder.getClient().newCall(request).execute();

				if (response.code() == 200)
				{
					String result = "";

					if (response.body() != null)
					{
						result = response.body().string();

						response.body().close();
					}

					return result;
				}

				else
				{
					Log.e("resp", " \ncode " + response.code());

					if (response.body() != null)
					{
						response.body().close();
					}

					return "";
				}
			}

			catch (IOException e)
			{
				e.printStackTrace();

				return "";
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			progressBar.setVisibility(View.GONE);

			saveButton.setClickable(true);

			if (result.isEmpty())
			{
				showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
			}

			else
			{
				Log.e("Delete стих", result);

				if (result.equals("0"))
				{
					SessionManager sessionManager = SessionManager.getInstance((Context)new WeakReference(getApplicationContext()).get());

					sessionManager.clearSession();

					startActivity(new Intent((Context)new WeakReference(getApplicationContext()).get(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				}

				else if (result.equals("01"))
				{
					showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
				}

				else if (result.equals("1"))
				{
					getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("user_poems_need_reload", true).apply();

					WritePoem.this.finish();
				}
			}
		}
	}
}
