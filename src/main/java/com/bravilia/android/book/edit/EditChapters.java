/*
 * Drives the chapter editing screen for one book received through the launching intent. It shows
 * the cover with a blurred backdrop, loads the book's chapters from the server, and lets the user
 * add, reorder, rename, publish, unpublish and delete chapters, publish or unpublish the whole
 * book, open its settings or delete it. Most server exchanges are AsyncTasks that post a multipart
 * form, usually with the user's stored id and id2, and read a short text reply; an empty string
 * stands for any network or HTTP failure. The shared state is the book, the chapters list the
 * adapter holds by reference, selectedChapterIndex and canInteract, which the listener classes set
 * before starting a chapter task. Each start method cancels the earlier task of its kind, so only
 * the newest reply updates the screen.
 */
package com.bravilia.android.book.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bravilia.android.R;
import com.bravilia.android.book.create.CreateBook;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.Chapter;
import com.bravilia.android.objects.Option;
import com.bravilia.android.profile.promo.book.Choice;
import com.bravilia.android.support.BookCacheDatabase;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.DragSortCallback;
import unnamed.FormPoster;
import unnamed.ItemTouchAdapter;
import unnamed.OrderChangeListener;
import unnamed.TitleValidator;

public class EditChapters extends AppCompatActivity
{
	Toolbar toolbar;
	TextView titleView;
	ProgressBar progressBar;

	String serverName;

	TextView blurImage;
	RoundedImageView coverImage;
	TextView bookTitleView;
	TextView publishStatusView;
	TextView workStatusView;
	RecyclerView chaptersList;
	Button addButton;
	ImageButton saveButton;
	LinearLayoutManager linearLayoutManager;
	ChapterAdapter chapterAdapter;

	SwitchCompat publishSwitch;
	TextView switcherStatusView;
	TextView explanationView;
	RelativeLayout inputNameLayout;
	EditText newChapterInput;

	Book book;
	/**
	 * Last status passed to setPublishStatus. It is "publish" or any other value, which counts as
	 * unpublished. It is kept so the menu can be reset when the menu is created or the name input
	 * closes, and PublishBookTask sends it.
	 */
	String bookStatus;

	/**
	 * True once CacheChaptersTask has rewritten the local block cache. It is passed to
	 * EditBlockV3, and while it is false a chapter reload also starts loadBlocks.
	 */
	boolean isFullLoadBook = false;

	/**
	 * Used as the request code for CreateBook, as the result code compared in onActivityResult and
	 * as the result code returned from onBackPressed.
	 */
	int editBookRequestCode = 100;
	/**
	 * Title captured on save. AddChapterTask reads it in the background and again when it builds
	 * the local Chapter.
	 */
	String newChapterTitle;
	/**
	 * Status for the next added chapter, driven by the publish switch. It starts unpublished.
	 */
	String publishStatus = "unpublish";
	/**
	 * One list shared with ChapterAdapter by reference and given to book.setChapters, so drags,
	 * loads and additions all act on this same object.
	 */
	ArrayList<Chapter> chapters = new ArrayList<>();

	MenuItem settingMenuItem;
	MenuItem deleteMenuItem;
	MenuItem publishMenuItem;
	MenuItem noPublishMenuItem;
	
	AlertDialog unpublishWarningDialog;
	/**
	 * Long-press menu labels. Slots 0, 1, 3 and 4 are fixed in initViews, ChapterLongClickListener
	 * rewrites slot 2 for each chapter, and the chosen index maps to the cases in
	 * ChapterMenuListener.
	 */
	String[] dialogItems = new String[5];
	
	/**
	 * The chapter menu clears this before a publish toggle or a deletion, and the task's
	 * onPostExecute sets it again. ChapterLongClickListener ignores long presses while it is
	 * false.
	 */
	boolean canInteract = true;
	/**
	 * Set when CreateBook returns an edited book, so onBackPressed hands the new book back to the
	 * caller.
	 */
	boolean bookChanged = false;

	ItemTouchHelper.Callback touchCallback;
	ItemTouchHelper itemTouchHelper;

	// Result code sent after the book is deleted
	int resultCodeDeleted = 786;

	// Index of the chapter being deleted or (un)published
	int selectedChapterIndex;

	String tagGetAllBlocks = "tag_get_all_blocks";

	/**
	 * Latest instance of each task kind, kept so a new start or onDestroy can cancel it.
	 */
	SetChapterPublishTask setChapterPublishTask;
	LoadBlocksTask loadBlocksTask;
	DeleteBookTask deleteBookTask;
	PublishBookTask publishBookTask;
	LoadNotPublishChaptersTask loadChaptersTask;
	DeleteChapterTask deleteChapterTask;
	AddChapterTask addChapterTask;
	SortChaptersTask sortChaptersTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_chapters);

		// ImageLoader must be configured before loadBookFromIntent displays the cover.
		ImageLoaderSetup.init(getApplicationContext());
		
		// The views must exist before loadBookFromIntent fills them and starts the first chapter
		// load.
		initViews();
		
		loadBookFromIntent();
	}

	/**
	 * Crops the centred square of the image, shrinks it to a seventh of its side and blurs it into
	 * target's background. For an 800x600 cover the square starts at x = 400 - 300 = 100 and is
	 * 600 wide. The small bitmap is 85x85, because 600 / 7.0 = 85.7 is truncated.
	 */
	private void setBlurredBackground(Bitmap imageFile, View target)
	{
		Bitmap base;

		if (imageFile.getWidth() >= imageFile.getHeight())
		{
			base = Bitmap.createBitmap(
				imageFile,
				imageFile.getWidth() / 2 - imageFile.getHeight() / 2,
				0,
				imageFile.getHeight(),
				imageFile.getHeight()
			);
		}
		else
		{
			base = Bitmap.createBitmap(
				imageFile,
				0,
				imageFile.getHeight() / 2 - imageFile.getWidth() / 2,
				imageFile.getWidth(),
				imageFile.getWidth()
			);
		}

		// RGB_565 uses two bytes per pixel and has no alpha channel, which suits an opaque
		// backdrop.
		Bitmap compressed = Bitmap.createBitmap((int) (base.getWidth() / 7.0f), (int) (base.getHeight() / 7.0f), Bitmap
			.Config.RGB_565);
		Canvas canvas = new Canvas(compressed);
		// Scaling the canvas lets drawBitmap do the downsampling, and the filter flag smooths the
		// result before it is blurred.
		canvas.scale(1 / 7.0f, 1 / 7.0f);
		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(base, 0, 0, paint);
		// Now call the Stack Blur
		Bitmap blured = com.bravilia.android.support.StackBlur.blur(compressed, 3, true);

		target.setBackground(new BitmapDrawable(getResources(), blured));
	}

	/**
	 * Sets the book's status and the status label; any value other than "publish" counts as
	 * unpublished. The menu items are null until onCreateOptionsMenu runs, so the visibility swap
	 * is skipped then and redone there. After the swap, exactly one of the publish and unpublish
	 * items is visible.
	 */
	private void setPublishStatus(String status)
	{
		bookStatus = status;

		if (status.equals("publish"))
		{
			publishStatusView.setText(getString(R.string.bookViewContentTextPublish));

			if (publishMenuItem != null && noPublishMenuItem != null)
			{
				noPublishMenuItem.setVisible(true);
				publishMenuItem.setVisible(false);
			}

			book.setPublishStatus("publish");
		}
		else
		{
			publishStatusView.setText(getString(R.string.bookViewContentTextNoPublish));
			book.setPublishStatus("unpublish");

			if (publishMenuItem != null && noPublishMenuItem != null)
			{
				publishMenuItem.setVisible(true);
				noPublishMenuItem.setVisible(false);
			}
		}
	}

	/**
	 * Without extras nothing loads and book stays null. Otherwise the book parcel is read from
	 * "book". The cover is cached on disk only, and once it arrives it is also used for the
	 * blurred backdrop.
	 */
	private void loadBookFromIntent()
	{
		if (getIntent().getExtras() != null)
		{
			book = getIntent().getParcelableExtra("book");
			isFullLoadBook = getIntent().getBooleanExtra("isFullLoadBook", false);

			ImageLoader.getInstance().displayImage(book.getCover(), coverImage, new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.book_cover_empty).cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build(), new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					if (loadedImage != null)
					{
						setBlurredBackground(loadedImage, blurImage);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{

				}
			});
			bookTitleView.setText(book.getTitle());

			workStatusView.setText(book.getWorkStatus());

			// The chapter request needs the book's id, so it starts only after the book has been
			// read.
			loadNotPublishChapters();
		}
	}

	private void initViews()
	{
		toolbar = findViewById(R.id.editChaptersToolBar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		titleView = findViewById(R.id.editChaptersTitle);
		progressBar = findViewById(R.id.editChaptersProgressBar);
		serverName = getResources().getString(R.string.server_name);
		blurImage = findViewById(R.id.editChaptersBlurImage);
		coverImage = findViewById(R.id.editChaptersCoverBook);
		bookTitleView = findViewById(R.id.editChaptersTvTitleBook);
		publishStatusView = findViewById(R.id.editChaptersTvPublishStatus);
		workStatusView = findViewById(R.id.editChaptersTvWorkStatus);
		inputNameLayout = findViewById(R.id.editChaptersRlInputName);
		addButton = findViewById(R.id.editChaptersBtnAdd);
		saveButton = findViewById(R.id.editChaptersBtnSave);
		newChapterInput = findViewById(R.id.editChaptersEtNewChapter);
		// The save button is visible only while the input holds text.
		newChapterInput.addTextChangedListener(new TextWatcher()
		{


			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(s.length() > 0)
				{
					saveButton.setVisibility(View.VISIBLE);
				}
				else
				{
					saveButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		chaptersList = findViewById(R.id.editChaptersRvChaptersList);
		linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		chaptersList.setLayoutManager(linearLayoutManager);
		// Nested scrolling is off so the list moves with its scrolling parent instead of scrolling
		// on its own.
		chaptersList.setNestedScrollingEnabled(false);

		publishSwitch = findViewById(R.id.editChaptersSwitchPublishStatus);
		switcherStatusView = findViewById(R.id.editChaptersTvSwitcherPublishStatusChapter);
		explanationView = findViewById(R.id.editChaptersTveExplanationPublishStatus);

		// The switch only records the status for the next added chapter and updates its labels.
		// Nothing is sent until the chapter is saved.
		publishSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				if (isChecked)
				{
					switcherStatusView.setText(getString(R.string.bookViewContentTextPublish));
					explanationView.setText(getString(R.string.editChaptersTveExplanationPublishStatusOn));
					publishStatus = "publish";
				}
				else
				{
					switcherStatusView.setText(getString(R.string.bookViewContentTextNoPublish));
					explanationView.setText(getString(R.string.editChaptersTveExplanationPublishStatus));
					publishStatus = "unpublish";
				}
			}
		});

		// Slot 2 stays empty here; ChapterLongClickListener fills it with a publish or unpublish
		// label for the pressed chapter before it shows the menu.
		dialogItems[0] = getString(R.string.commentEdit);
		dialogItems[1] = getString(R.string.editChaptersRenameDialogButton);
		dialogItems[3] = getString(R.string.editChaptersDeleteDialogButton);
		dialogItems[4] = getString(R.string.commentEditNo);
	}

	/**
	 * Builds the adapter and the drag helper only once. Later loads reuse them because the adapter
	 * reads the same chapters list. itemTouchHelper is assigned before the list can show a row, so
	 * onStartDrag always has it.
	 */
	private void setupChapterList()
	{
		if(chapterAdapter == null)
		{
			chapterAdapter = new ChapterAdapter(chapters, new OrderChangeListener() {
				@Override
				public void onStartDrag(RecyclerView.ViewHolder holder) {
					itemTouchHelper.startDrag(holder);
				}

				// The argument is ignored and the activity's own list is read instead; it is the
				// same object the adapter reordered. Chapters A (id 5) and B (id 9) dragged into
				// the order B, A send the ids [9, 5].
				@Override
				public void onOrderChanged(ArrayList chapters) {
					ArrayList<String> sortedIds = new ArrayList<>();

					for (int a = 0; a < EditChapters.this.chapters.size(); a++) {
						sortedIds.add(EditChapters.this.chapters.get(a).getId());
					}

					startSortChapters(sortedIds);
				}
			});
			touchCallback = new DragSortCallback(chapterAdapter);
			itemTouchHelper = new ItemTouchHelper(touchCallback);
			chaptersList.setAdapter(chapterAdapter);
			itemTouchHelper.attachToRecyclerView(chaptersList);
		}
	}

	/**
	 * color is a colour resource id, resolved here for the text. The snackbar background is always
	 * the same fixed colour.
	 */
	public void showSnackbar(String msg, int color)
	{
		// Show the result to the user
		View parentLayout = getWindow().getDecorView().findViewById(android.R.id.content);
		Snackbar snackbar = Snackbar.make(parentLayout, msg, Snackbar.LENGTH_LONG);
		TextView textView = snackbar.getView().findViewById(com.bravilia.android.R.id.snackbar_text);
		snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), com
			.bravilia.android.R.color.password_recovery_snack_bar_background));
		textView.setTypeface(FontManager.getMediumTypeface(
			EditChapters.this));
		textView.setTextColor(getResources().getColor(color));
		snackbar.show();
	}

	public void hideKeyboard()
	{
		// Without a focused window there is no token to hide the keyboard from, so nothing
		// happens.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
		{
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			if (inputMethodManager != null)
			{
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager
					.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Switches between list mode and new-chapter name mode. Leaving name mode restores the menu
	 * and lets setPublishStatus pick which publish item to show. Entering it hides all four items,
	 * so the options menu must already be created.
	 */
	private void toggleInputName()
	{
		if(inputNameLayout.isShown())
		{
			inputNameLayout.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
			titleView.setText(getString(R.string.bookViewToolBarTitle));

			settingMenuItem.setVisible(true);
			deleteMenuItem.setVisible(true);

			setPublishStatus(bookStatus);
		}
		else
		{
			inputNameLayout.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.GONE);
			titleView.setText(getString(com.bravilia.android.R.string.editChaptersTitleInputNameChapter));

			settingMenuItem.setVisible(false);
			deleteMenuItem.setVisible(false);
			publishMenuItem.setVisible(false);
			noPublishMenuItem.setVisible(false);
		}
	}

	/**
	 * Asks for confirmation before unpublishing a book with an active promo state. Both buttons
	 * share one listener: only submit changes and sends the status, and either button closes the
	 * dialog. The window background is made transparent so only the inflated layout is drawn.
	 */
	private void showUnpublishWarning()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(EditChapters.this);

		builder.setCancelable(true);

		View inflatedLayout = getLayoutInflater().inflate(R.layout.promo_warning_unpublish_book, null, false);

		//Init buttons
		Button btnSubmit = inflatedLayout.findViewById(R.id.promoWarningUnPublishBtnSubmit);
		Button btnCancel = inflatedLayout.findViewById(R.id.promoWarningUnPublishBtnCancel);

		View.OnClickListener buttonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					case R.id.promoWarningUnPublishBtnSubmit:
					{
						// The status must be set before startPublishBook, because PublishBookTask
						// sends bookStatus.
						setPublishStatus("unpublish");

						startPublishBook();

						break;
					}
				}

				if(unpublishWarningDialog != null)
				{
					unpublishWarningDialog.cancel();
				}
			}
		};

		btnSubmit.setOnClickListener(buttonListener);
		btnCancel.setOnClickListener(buttonListener);

		builder.setView(inflatedLayout);

		unpublishWarningDialog = builder.create();

		Window window = unpublishWarningDialog.getWindow();

		if (window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		if(unpublishWarningDialog != null)
		{
			unpublishWarningDialog.show();
		}
	}

	/**
	 * Click handler for the back, add and save buttons, dispatched by view id.
	 */
	public void onClickEditChapters(View v)
	{
		switch (v.getId())
		{
			case R.id.editChaptersBtnBack:
			{
				onBackPressed();

				break;
			}
			case R.id.editChaptersBtnAdd:
			{
				toggleInputName();
				break;
			}
			case R.id.editChaptersBtnSave:
			{
				newChapterTitle = newChapterInput.getText().toString();

				// The title is sent only if TitleValidator accepts it and it is not empty.
				// Otherwise a toast is shown and the input stays open.
				if (!new TitleValidator().isValid(newChapterTitle) || newChapterTitle.isEmpty()) {
					Toast.makeText(EditChapters.this, getString(com.bravilia.android.R.string.writePoemErrorTitleValidation), Toast.LENGTH_SHORT).show();
				} else {
					startAddChapter();
				}

				break;
			}

		}
	}

	/**
	 * The first back press only closes the name input. Leaving the screen returns the edited book,
	 * with editBookRequestCode as the result code, only when CreateBook reported a change.
	 */
	@Override
	public void onBackPressed()
	{
		if (inputNameLayout.isShown())
		{
			toggleInputName();
		}
		else
		{
			if(bookChanged)
			{
				setResult(editBookRequestCode, new Intent().putExtra("book", book));
			}

			super.onBackPressed();
		}
	}

	/**
	 * The progress bar shows and the save button hides until AddChapterTask answers. cancel(false)
	 * does not interrupt a running request, but a cancelled AsyncTask skips onPostExecute, so only
	 * the newest task's reply reaches the screen; the other start methods work the same way.
	 */
	private void startAddChapter()
	{
		progressBar.setVisibility(View.VISIBLE);
		saveButton.setVisibility(View.GONE);

		if (addChapterTask != null)
		{
			addChapterTask.cancel(false);
		}

		addChapterTask = new AddChapterTask();
		addChapterTask.execute();
	}

	private void startDeleteBook()
	{
		if(deleteBookTask != null)
		{
			deleteBookTask.cancel(false);
		}

		deleteBookTask = new DeleteBookTask();
		deleteBookTask.execute();
	}

	private void loadBlocks()
	{
		if (loadBlocksTask != null)
		{
			loadBlocksTask.cancel(false);
		}

		loadBlocksTask = new LoadBlocksTask();
		loadBlocksTask.execute();
	}

	private void loadNotPublishChapters()
	{
		if (loadChaptersTask != null)
		{
			loadChaptersTask.cancel(false);
		}

		loadChaptersTask = new LoadNotPublishChaptersTask();
		loadChaptersTask.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_chapters_menu, menu);

		// Below API 21 the overflow icon is replaced with a white drawable.
		if (Build.VERSION.SDK_INT < 21) {
			toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_menu_white_png));
		}

		settingMenuItem = menu.findItem(R.id.editChaptersMenuSettingBook);
		deleteMenuItem = menu.findItem(R.id.editChaptersMenuDeleteBook);

		publishMenuItem = menu.findItem(R.id.editChaptersMenuPublishBook);
		noPublishMenuItem = menu.findItem(R.id.editChaptersMenuNoPublishBook);

		// Menu visibility is applied first from bookStatus and then from the book's own status, so
		// the book wins when both are known. setPublishStatus could not change the items before
		// they existed.
		if (bookStatus != null)
		{
			setPublishStatus(bookStatus);
		}
		
		if ((book != null) && (book.getPublishStatus() != null))
		{
			if (book.getPublishStatus().equals("publish"))
			{
				setPublishStatus("publish");
			}
			else
			{
				setPublishStatus("unpublish");
			}
		}

		return true;
	}

	/**
	 * Handles the toolbar menu items by id.
	 */
	public void onClickEditChaptersMenu(MenuItem i)
	{
		switch(i.getItemId()) {
			case R.id.editChaptersMenuSettingBook:
				// Settings open CreateBook in setting mode; its result arrives in
				// onActivityResult.
				Intent intent = new Intent(
						getApplicationContext(), CreateBook.class)
						.putExtra("book", book)
						.putExtra("isSettingBook", true);
				startActivityForResult(intent, editBookRequestCode);

				break;
			case R.id.editChaptersMenuDeleteBook:
				new AlertDialog.Builder(EditChapters.this).setTitle(com.bravilia.android.R.string.editChaptersMenuDeleteBook)
						.setPositiveButton(com.bravilia.android.R.string.commentEditYes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								startDeleteBook();
							}
						}).setNegativeButton(com.bravilia.android.R.string.commentEditNo, null).create().show();
				break;
			case R.id.editChaptersMenuPublishBook:
				// Publishing needs at least one published chapter. The first one found switches
				// the status and sends it, and the method returns, so the snackbar is shown only
				// when no chapter is published or the book has no chapter list.
				if (book.getChapters() != null) {
					for (int a = 0; a < book.getChapters().size(); a++) {
						if (book.getChapters().get(a).getStatus().equals("publish")) {
							setPublishStatus("publish");

							startPublishBook();

							return;
						}
					}
				}

				showSnackbar(getResources().getString(R.string.noPublishChapters), com.bravilia.android.R.color.registration_tv_status_error);

				break;
			case R.id.editChaptersMenuNoPublishBook:
				// A book whose promo status is "access" or "waiting" gets a warning first. Any
				// other book is switched and sent at once.
				if("access".equals(book.getPromoStatus()) || "waiting".equals(book.getPromoStatus()))
				{
					showUnpublishWarning();
				}
				else
				{
					setPublishStatus("unpublish");

					startPublishBook();
				}

				break;
		}
	}

	private void startPublishBook()
	{
		if(publishBookTask != null)
		{
			publishBookTask.cancel(false);
		}

		publishBookTask = new PublishBookTask();
		publishBookTask.execute();
	}

	/**
	 * Package-visible so ChapterMenuListener can call it after it sets selectedChapterIndex and
	 * flips the chapter's status.
	 */
	final void startSetChapterPublish()
	{
		if (setChapterPublishTask != null)
		{
			setChapterPublishTask.cancel(false);
		}

		setChapterPublishTask = new SetChapterPublishTask();
		setChapterPublishTask.execute();
	}

	/**
	 * Package-visible so ChapterDeleteConfirmListener can call it after it sets
	 * selectedChapterIndex and clears canInteract.
	 */
	final void startDeleteChapter()
	{
		if(deleteChapterTask != null)
		{
			deleteChapterTask.cancel(false);
		}

		deleteChapterTask = new DeleteChapterTask();
		deleteChapterTask.execute();
	}

	private void startSortChapters(ArrayList<String> sortedChapterIds) {
		if (sortChaptersTask != null) {
			sortChaptersTask.cancel(false);
		}

		// The book id is sent as a string, with the chapter ids in list order.
		sortChaptersTask = new SortChaptersTask(String.valueOf(book.getId()), sortedChapterIds);
		sortChaptersTask.execute();
	}

	/**
	 * A result is handled only if its result code equals editBookRequestCode and it carries data;
	 * the rename screen, started with request code 0, is handled only if it returns that code. The
	 * new book replaces the old one, the header is redrawn, and bookStatus is normalised to
	 * "publish" or "unpublish" before the menu is updated.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if(resultCode == editBookRequestCode && intent != null)
		{
			book = intent.getExtras().getParcelable("book");
			bookChanged = true;

			ImageLoader.getInstance().displayImage(book.getCover(), coverImage, new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.book_cover_empty).cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build(), new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					if (loadedImage != null)
					{
						setBlurredBackground(loadedImage, blurImage);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{

				}
			});
			bookTitleView.setText(book.getTitle());

			workStatusView.setText(book.getWorkStatus());
			
			if(book.getPublishStatus().equals("publish"))
			{
				bookStatus = "publish";
			}
			else
			{
				bookStatus = "unpublish";
			}

			setPublishStatus(bookStatus);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Clearing isFullLoadBook makes the reload below also refresh the block cache, so
		// returning to this screen renews both the list and the cache.
		isFullLoadBook = false;

		ImageLoaderSetup.init(getApplicationContext());

		loadNotPublishChapters();
	}

	/**
	 * Cancels every tracked task so none delivers a reply to a destroyed activity. The
	 * notification and cache tasks are not tracked and are not cancelled here.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if(deleteBookTask != null)
		{
			deleteBookTask.cancel(false);
		}

		if(loadBlocksTask != null)
		{
			loadBlocksTask.cancel(false);
		}

		if(loadChaptersTask != null)
		{
			loadChaptersTask.cancel(false);
		}

		if(addChapterTask != null)
		{
			addChapterTask.cancel(false);
		}

		if(publishBookTask != null)
		{
			publishBookTask.cancel(false);
		}

		if(setChapterPublishTask != null)
		{
			setChapterPublishTask.cancel(false);
		}

		if(deleteChapterTask != null)
		{
			deleteChapterTask.cancel(false);
		}

		if(sortChaptersTask != null) {
			sortChaptersTask.cancel(false);
		}

		CacheCleaner.clean();
	}

	/**
	 * Fetches the book's chapter list and rebuilds chapters from the reply.
	 */
	private class LoadNotPublishChaptersTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			// The reply stays empty on a non-200 status, a missing body or an IOException, and
			// onPostExecute treats empty as a connection error.
			String response = "";

			MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("book_id", String.valueOf(book.getId()))
				.addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE)
					.getString("id", ""))
				.addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE)
					.getString("id2", ""));

			// The later post call sets the method and body again, so the multipart form is what
			// gets sent.
			Request request = new Request.Builder()
				.url("https://www.storyhub.example/api/get_not_publish_chapters.php")
				.method("POST", RequestBody.create(null, new byte[0]))
				.post(builder.build())
				.build();

			try {
				Response resp = HttpClientHolder.getClient().newCall(request).execute();

				if(resp.code() != 200) {
					Log.e("resp", " \ncode " + resp.code());
					if(resp.body() != null) {
						resp.body().close();
					}
					return response;
				}

				if (resp.body() != null) {
					response = resp.body().string();
					resp.body().close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			if(response.isEmpty()) {
				showSnackbar(getResources().getString(R.string.registrationCheckConnect), com.bravilia.android.R.color.registration_tv_status_error);

				return;
			}

			Log.e("Ответ", response);

			// The old rows are reported as removed before the shared list is cleared, so the
			// adapter's count stays consistent.
			if (chapterAdapter != null) {
				chapterAdapter.notifyItemRangeRemoved(0, chapters.size());
			}

			chapters.clear();

			// A "null" reply leaves the list empty; the JSON parse below then fails on it and the
			// exception is caught.
			if(response.equals("null"))
			{
				// Если ответ null и возможно в рецицлере ничего нет то показываем пользователю это
				if (chapterAdapter != null) {
					chapterAdapter.notifyDataSetChanged();
				}
			}

			try
			{
				// A "0" reply clears the session and opens the login screen with NEW_TASK and
				// CLEAR_TASK, which removes this activity's task.
				if(response.equals("0"))
				{
					// Если пользователь не авторизован(?)
					SessionManager
						.getInstance(getApplicationContext())
						.clearSession();

					startActivity(
						new Intent(getApplicationContext(), Authorization.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
					);
				}
				else
				{
					// Each element must hold id, book_id, title, sort and status as strings.
					// Otherwise getString throws, parsing stops at that element, and the chapters
					// added so far remain.
					JSONArray jsonArray = new JSONArray(response);

					for(int i = 0; i < jsonArray.length(); i++)
					{
						chapters.add(
							new Chapter(jsonArray.getJSONObject(i).getString("id"),
								jsonArray.getJSONObject(i).getString("book_id"),
								jsonArray.getJSONObject(i).getString("title"),
								jsonArray.getJSONObject(i).getString("sort"),
								jsonArray.getJSONObject(i).getString("status")
							)
						);
					}

					book.setChapters(chapters);

					setupChapterList();

					chapterAdapter.notifyDataSetChanged();

					// The block cache is refreshed only while it is not known to be full.
					if(!isFullLoadBook)
					{
						loadBlocks();
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the selected chapter's new status, which ChapterMenuListener has already applied
	 * locally. do_notify is added when the book is published.
	 */
	private class SetChapterPublishTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... voids)
		{
			String response = "";

			MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("chapter_id", book.getChapters().get(selectedChapterIndex).getId())
				.addFormDataPart("book_id", String.valueOf(book.getId()))
				.addFormDataPart("status", book.getChapters().get(selectedChapterIndex).getStatus())
				.addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE)
					.getString("id", ""))
				.addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE)
					.getString("id2", ""));

			if(book.getPublishStatus().equals("publish"))
			{
				builder.addFormDataPart("do_notify", "1");
			}

			Request request = new Request.Builder()
				.url("https://www.storyhub.example/api/set_chapter_publish.php")
				.method("POST", RequestBody.create(null, new byte[0]))
				.post(builder.build())
				.build();

			try {
				Response resp = HttpClientHolder.getClient().newCall(request).execute();

				if(resp.code() != 200) {
					Log.e("resp", " \ncode " + resp.code());
					if(resp.body() != null) {
						resp.body().close();
					}
					return response;
				}

				if (resp.body() != null) {
					response = resp.body().string();
					resp.body().close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			// After a failed request the local status is flipped back to its value before the
			// toggle, and the row is redrawn.
			if(response.isEmpty()) {
				showSnackbar(getResources().getString(R.string.registrationCheckConnect), com.bravilia.android.R.color.registration_tv_status_error);

				if(book.getChapters().size() > 0 && selectedChapterIndex < book.getChapters().size())
				{
					book.getChapters().get(selectedChapterIndex).setStatus(book.getChapters().get(selectedChapterIndex).getStatus().equals("publish") ? "unpublish" : "publish");
					chapterAdapter.notifyItemChanged(selectedChapterIndex);
					canInteract = true;
				}

				return;
			}

			Log.e("response", response);

			// Any reply other than "1" also reverts the toggle. On "1", a chapter that is now
			// published in a published book triggers NewChapterNotifyTask.
			if(!response.equals("1"))
			{
				if(book.getChapters().size() > 0 && selectedChapterIndex < book.getChapters().size())
				{
					book.getChapters().get(selectedChapterIndex).setStatus(book.getChapters().get(selectedChapterIndex).getStatus().equals("publish") ? "unpublish" : "publish");
					chapterAdapter.notifyItemChanged(selectedChapterIndex);
				}
			}
			else
			{
				if(book.getChapters().get(selectedChapterIndex).getStatus().equals("publish") && book.getPublishStatus().equals("publish"))
				{
					new NewChapterNotifyTask().execute();
				}
			}

			canInteract = true;
		}
	}

	/**
	 * Deletes the chapter at selectedChapterIndex on the server and, on a "1" reply, from the
	 * local list.
	 */
	private class DeleteChapterTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... voids)
		{
			String response = "";

			MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("book_id", String.valueOf(book.getId()))
				.addFormDataPart("book_chapter_id", book.getChapters().get(selectedChapterIndex).getId())
				.addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE)
						.getString("id", ""))
				.addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE)
						.getString("id2", ""));

			Request request = new Request.Builder()
				.url("https://www.storyhub.example/api/delete_chapter.php")
				.method("POST", RequestBody.create(null, new byte[0]))
				.post(builder.build())
				.build();

			try {
				Response resp = HttpClientHolder.getClient().newCall(request).execute();

				if(resp.code() != 200) {
					Log.e("resp", " \ncode " + resp.code());
					if(resp.body() != null) {
						resp.body().close();
					}
					return response;
				}

				if (resp.body() != null) {
					response = resp.body().string();
					resp.body().close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String response)
		{
			if(response.isEmpty()) {
				showSnackbar(getResources().getString(R.string.registrationCheckConnect), com.bravilia.android.R.color.registration_tv_status_error);

				canInteract = true;

				return;
			}

			if(response.equals("1"))
			{
				book.getChapters().remove(selectedChapterIndex);
				chapterAdapter.notifyItemRemoved(selectedChapterIndex);
				// Later rows are rebound because onBindViewHolder stored each row's position in
				// its listeners. Without this, long-pressing a shifted row would act on the wrong
				// index.
				chapterAdapter.notifyItemRangeChanged(selectedChapterIndex, chapters.size());
			}

			canInteract = true;
		}
	}

	private class DeleteBookTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... voids)
		{
			String response = "";

			MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("book_id", String.valueOf(book.getId()))
				.addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE)
						.getString("id", ""))
				.addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE)
						.getString("id2", ""));

			Request request = new Request.Builder()
				.url("https://www.storyhub.example/api/delete_book.php")
				.method("POST", RequestBody.create(null, new byte[0]))
				.post(builder.build())
				.build();

			try {
				Response resp = HttpClientHolder.getClient().newCall(request).execute();

				if(resp.code() != 200) {
					Log.e("resp", " \ncode " + resp.code());
					if(resp.body() != null) {
						resp.body().close();
					}
					return response;
				}

				if (resp.body() != null) {
					response = resp.body().string();
					resp.body().close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String response)
		{
			if(response.isEmpty()) {
				showSnackbar(getResources().getString(R.string.registrationCheckConnect), com.bravilia.android.R.color.registration_tv_status_error);

				return;
			}

			if(response.equals("1"))
			{
				// Marks the user's book list for reloading in the settings preferences, then
				// returns resultCodeDeleted and closes the screen.
				getSharedPreferences("settings",MODE_PRIVATE).edit().putBoolean
						("user_books_need_reload", true).apply();

				setResult(resultCodeDeleted);

				finish();
			}
		}
	}

	/**
	 * Posts a new_book push request with the user's id, name and avatar from settings and the
	 * book's id and title. The reply is closed unread and failures are only logged.
	 */
	private class NewBookNotifyTask extends AsyncTask<Void,Void,Void>
	{
		@Override
		protected Void doInBackground(Void... voids)
		{
			MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("type_notification", "new_book")
				.addFormDataPart("to_user_id", getSharedPreferences("settings", Context.MODE_PRIVATE)
					.getString("id", ""))
				.addFormDataPart("book_id", String.valueOf(book.getId()))
				.addFormDataPart("username", getSharedPreferences("settings", Context.MODE_PRIVATE)
					.getString("login_username", ""))
				.addFormDataPart("book_title", book.getTitle())
				.addFormDataPart("url_user_avatar", getSharedPreferences("settings", Context.MODE_PRIVATE)
					.getString("login_avatar_url", ""));

			Request request = new Request.Builder()
				.url("https://www.storyhub.example/api/send_push_notification2.php")
				.method("POST", RequestBody.create(null, new byte[0]))
				.post(builder.build())
				.build();

			try {
				Response resp = HttpClientHolder.getClient().newCall(request).execute();

				if (resp.body() != null) {
					resp.body().close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
	}
	
	/**
	 * Sends bookStatus for the book, so setPublishStatus must have run first. to_notification is
	 * added while the notify flag equals the string "null".
	 */
	private class PublishBookTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... voids)
		{
			String response = "";

			MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("book_id", String.valueOf(book.getId()))
				.addFormDataPart("publish_status", bookStatus)
				.addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE)
					.getString("id", ""))
				.addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE)
					.getString("id2", ""));


			if (book.getNotifyFlag() != null && book.getNotifyFlag().equals("null"))
			{
				builder.addFormDataPart("to_notification", "1");
			}

			Request request = new Request.Builder()
				.url("https://www.storyhub.example/api/set_book_publish.php")
				.method("POST", RequestBody.create(null, new byte[0]))
				.post(builder.build())
				.build();

			try {
				Response resp = HttpClientHolder.getClient().newCall(request).execute();

				if(resp.code() != 200) {
					Log.e("resp", " \ncode " + resp.code());
					if(resp.body() != null) {
						resp.body().close();
					}
					return response;
				}

				if (resp.body() != null) {
					response = resp.body().string();
					resp.body().close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			if(response.isEmpty()) {
				showSnackbar(getResources().getString(R.string.registrationCheckConnect), com.bravilia.android.R.color.registration_tv_status_error);

				setPublishStatus(bookStatus.equals("publish") ? "unpublish" : "publish");

				return;
			}

			// Only a "1" reply confirms the change. On a publish while the flag is still "null",
			// the new-book push is sent, the flag becomes "1" so it is not repeated for this book
			// object, and the Choice screen opens with the book id.
			if(response.equals("1"))
			{
				if(bookStatus.equals("publish"))
				{
					Toast.makeText(EditChapters.this, R.string.editChaptersBookPublished, Toast.LENGTH_SHORT).show();

					setPublishStatus("publish");

					if (book.getNotifyFlag() != null && book.getNotifyFlag().equals("null"))
					{
						new NewBookNotifyTask().execute();

						book.setNotifyFlag("1");

						startActivity(new Intent(
							getApplicationContext(),
							Choice.class)
								.putExtra("bookId", String.valueOf(book.getId()))
						);

					}
				}
				else
				{
					Toast.makeText(EditChapters.this, R.string.editChaptersBookUnPublished, Toast.LENGTH_SHORT).show();

					setPublishStatus("unpublish");
				}
			}
			else
			{
				setPublishStatus(bookStatus.equals("publish") ? "unpublish" : "publish");
			}
		}
	}

	/**
	 * Creates a chapter from newChapterTitle and publishStatus; do_notify is added for a published
	 * book.
	 */
	private class AddChapterTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... voids)
		{
			String response = "";

			MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("book_id", String.valueOf(book.getId()))
				.addFormDataPart("title", newChapterTitle)
				.addFormDataPart("status", publishStatus)
				.addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE)
					.getString("id", ""))
				.addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE)
					.getString("id2", ""));

			if(book.getPublishStatus().equals("publish"))
			{
				builder.addFormDataPart("do_notify", "1");
			}

			Request request = new Request.Builder()
				.url("https://www.storyhub.example/api/add_chapter_to_book.php")
				.method("POST", RequestBody.create(null, new byte[0]))
				.post(builder.build())
				.build();

			try {
				Response resp = HttpClientHolder.getClient().newCall(request).execute();

				if(resp.code() != 200) {
					Log.e("resp", " \ncode " + resp.code());
					if(resp.body() != null) {
						resp.body().close();
					}
					return response;
				}

				if (resp.body() != null) {
					response = resp.body().string();
					resp.body().close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String response)
		{
			if(response.isEmpty())
			{
				progressBar.setVisibility(View.GONE);
				saveButton.setVisibility(View.VISIBLE);
				showSnackbar(getResources().getString(R.string.registrationCheckConnect), com.bravilia.android.R.color.registration_tv_status_error);
				return;
			}

			Log.e("Ответ", response);

			// A "0" reply is handled like the one in the chapter load: the session is cleared and
			// the login screen opens.
			if(response.equals("0"))
			{
				SessionManager.getInstance(getApplicationContext()).clearSession();

				startActivity(
					new Intent(getApplicationContext(), Authorization.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
				);
			}
			else
			{
				progressBar.setVisibility(View.GONE);

				// Any other reply is taken as the new chapter's id. The chapter is appended
				// locally with sort "0" and the chosen status instead of reloading the list.
				Chapter newChapter = new Chapter(response, String.valueOf(book.getId()), newChapterTitle, "0", publishStatus);
				chapters.add(newChapter);

				book.setChapters(chapters);

				newChapterInput.setText("");

				setupChapterList();

				chapterAdapter.notifyItemInserted(chapters.size() - 1);

				if (publishStatus.equals("publish") && book.getPublishStatus().equals("publish"))
				{
					new NewChapterNotifyTask().execute();
				}

				// isFullLoadBook is cleared before loadBlocks so EditBlockV3 is not told the cache
				// is full until the refresh completes.
				isFullLoadBook = false;

				loadBlocks();

				hideKeyboard();

				// Name mode is open at this point, so this call closes it.
				toggleInputName();
			}
		}
	}

	/**
	 * Works like NewBookNotifyTask but sends the new_chapter type. The reply is closed unread.
	 */
	private class NewChapterNotifyTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... voids)
		{
			MultipartBody.Builder builder = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("type_notification", "new_chapter")
					.addFormDataPart("to_user_id", getSharedPreferences("settings", Context.MODE_PRIVATE)
							.getString("id", ""))
					.addFormDataPart("book_id", String.valueOf(book.getId()))
					.addFormDataPart("username", getSharedPreferences("settings", Context.MODE_PRIVATE)
							.getString("login_username", ""))
					.addFormDataPart("book_title", book.getTitle())
					.addFormDataPart("url_user_avatar", getSharedPreferences("settings", Context.MODE_PRIVATE)
							.getString("login_avatar_url", ""));

			Request request = new Request.Builder()
					.url("https://www.storyhub.example/api/send_push_notification2.php")
					.method("POST", RequestBody.create(null, new byte[0]))
					.post(builder.build())
					.build();

			try {
				Response resp = HttpClientHolder.getClient().newCall(request).execute();

				if (resp.body() != null) {
					resp.body().close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Fetches all content blocks of the book, posting only book_id, and hands the parsed array to
	 * CacheChaptersTask.
	 */
	private class LoadBlocksTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			String response = "";

			MultipartBody.Builder builder = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("book_id", String.valueOf(book.getId()));

			Request request = new Request.Builder()
					.url("https://www.storyhub.example/api/get_all_blocks.php")
					.method("POST", RequestBody.create(null, new byte[0]))
					.post(builder.build())
					.build();

			try {
				Response resp = HttpClientHolder.getClient().newCall(request).execute();

				if(resp.code() != 200) {
					Log.e("resp", " \ncode " + resp.code());
					if(resp.body() != null) {
						resp.body().close();
					}
					return response;
				}

				if (resp.body() != null) {
					response = resp.body().string();
					resp.body().close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			if(response.isEmpty()) {
				showSnackbar(getResources().getString(R.string.registrationCheckConnect), com.bravilia.android.R.color.registration_tv_status_error);
				return;
			}

			try {
				JSONArray jsonArray = new JSONArray(response);

				// The reply is parsed here on the main thread, and the database writes run in a
				// separate background task.
				new CacheChaptersTask().execute(jsonArray);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the local block cache from an array of arrays of block objects, each with id,
	 * chapter_id, content and sort. A reply of [[b1, b2], [b3]] yields three rows.
	 */
	private class CacheChaptersTask extends AsyncTask<JSONArray, Void, Void> {
		private boolean saved = false;

		@Override
		protected Void doInBackground(JSONArray... jsonArrays) {
			try {
				// Replace the cached blocks with the ones just loaded
				BookCacheDatabase bookCacheDatabase = new BookCacheDatabase(getApplicationContext());

				bookCacheDatabase.deleteAll();

				for(int i = 0; i < jsonArrays[0].length(); i++) {
					for(int j = 0; j < jsonArrays[0].getJSONArray(i).length(); j++) {
						bookCacheDatabase.insert(
							new Option(
								jsonArrays[0].getJSONArray(i).getJSONObject(j).getString("id"),
								jsonArrays[0].getJSONArray(i).getJSONObject(j).getString("chapter_id"),
								jsonArrays[0].getJSONArray(i).getJSONObject(j).getString("content"),
								jsonArrays[0].getJSONArray(i).getJSONObject(j).getString("sort")
							)
						);
					}
				}

				bookCacheDatabase.close();
				saved = true;

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Set when the background work returns, so EditBlockV3 is told true only after a
			// complete rewrite.
			if (saved) {
				isFullLoadBook = true;
			}
		}
	}

	/**
	 * Shows the shared chapters list and applies drag moves to it. Clicks and long presses are
	 * handed to the activity and the listener classes.
	 */
	public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder> implements ItemTouchAdapter{

		// Owning activity, used by the chapter listeners
		final EditChapters editChapters = EditChapters.this;

		/**
		 * The constructor replaces this with the activity's list, so both refer to one object.
		 */
		ArrayList<Chapter> chapters = new ArrayList<>();
		private OrderChangeListener callback;

		public ChapterAdapter(ArrayList<Chapter> chapters, OrderChangeListener callback) {
			this.chapters = chapters;
			this.callback = callback;
		}

		// Called when a drag ends; reports the new order and rebinds the rows, whose click
		// listeners hold their positions
		@Override
		public void onDragFinished()
		{
			callback.onOrderChanged(chapters);
			notifyDataSetChanged();
		}

		/**
		 * Removes the row locally only; nothing is sent to the server.
		 */
		@Override
		public void onItemDismiss(int position) {
			chapters.remove(position);

			notifyItemRemoved(position);
		}

		/**
		 * Moves an item by adjacent swaps so the items between shift by one. From 0 to 2 on [A, B,
		 * C], swap(0,1) gives [B, A, C] and swap(1,2) gives [B, C, A]. Every move is accepted, and
		 * the server learns the order only when onDragFinished fires.
		 */
		@Override
		public boolean onItemMove(int fromPosition, int toPosition) {
			if (fromPosition < toPosition) {
				for (int i = fromPosition; i < toPosition; i++) {
					Collections.swap(chapters, i, i + 1);
				}
			} else {
				for (int i = fromPosition; i > toPosition; i--) {
					Collections.swap(chapters, i, i - 1);
				}
			}

			notifyItemMoved(fromPosition, toPosition);

			return true;
		}

		@Override
		public ChapterAdapter.ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_chapters_item, parent, false);

			return new ChapterViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final ChapterAdapter.ChapterViewHolder holder, final int position)
		{
			holder.nameView.setText(chapters.get(position).getUrl());

			// Any status other than "publish" shows the unpublished and draft labels.
			if(chapters.get(position).getStatus().equals("publish"))
			{
				holder.unpublishLabel.setVisibility(View.GONE);
				holder.draftLabel.setVisibility(View.GONE);
			}
			else
			{
				holder.unpublishLabel.setVisibility(View.VISIBLE);
				holder.draftLabel.setVisibility(View.VISIBLE);
			}

			// position is captured at bind time, so rows whose index shifts must be rebound before
			// these listeners are used again.
			holder.twoBlock.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Open the chapter's blocks
					holder.itemView.getContext().startActivity(
						new Intent(
							holder.itemView.getContext(), EditBlockV3.class)
						.putExtra("book", book)
						.putExtra("isFullLoadBook", isFullLoadBook)
						.putExtra("numberChapter", position)
					);
				}
			});

			// A long press on the sort handle starts a drag and vibrates for 35 ms. Returning
			// false leaves the event unconsumed.
			holder.sortButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					callback.onStartDrag(holder);

					Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

					if (vibrator != null) {
						vibrator.vibrate(35);
					}

					return false;
				}
			});
			// A long press on the row body opens the chapter menu for this position.
			holder.oneBlock.setOnLongClickListener(new ChapterLongClickListener(this, position, holder));
		}

		@Override
		public int getItemCount()
		{
			if(chapters == null)
			{
				return 0;
			}

			return chapters.size();
		}

		/**
		 * Looks up the row's views once per holder and sets the bold title font there instead of
		 * on every bind.
		 */
		public class ChapterViewHolder extends RecyclerView.ViewHolder
		{
			TextView publishLabel;
			TextView unpublishLabel;
			TextView draftLabel;
			TextView nameView;
			RelativeLayout twoBlock;
			RelativeLayout oneBlock;
			ImageButton sortButton;

			public ChapterViewHolder(View itemView)
			{
				super(itemView);

				publishLabel = itemView.findViewById(R.id.editChaptersItemStatusChapterPublish);
				unpublishLabel = itemView.findViewById(R.id.editChaptersItemStatusChapterUnPublish);

				draftLabel = itemView.findViewById(R.id.editChaptersItemTvDraft);
				nameView = itemView.findViewById(R.id.editChaptersItemTvNameChapter);
				twoBlock = itemView.findViewById(R.id.editChaptersItemTwoBlock);
				oneBlock = itemView.findViewById(R.id.editChaptersItemOneBlock);
				sortButton = itemView.findViewById(R.id.editChaptersItemBtnSort);

				nameView.setTypeface(FontManager.getBoldTypeface(itemView.getContext()));
			}
		}
	}

	/**
	 * Posts the full chapter order as sort_data[0], sort_data[1] and so on in list order: ids [12,
	 * 7] send sort_data[0]=12 and sort_data[1]=7. Nothing post returns is used, and no view is
	 * updated.
	 */
	private class SortChaptersTask extends AsyncTask<Void, Void, Void> {
		String bookId;
		ArrayList<String> sortedChapterIds;

		public SortChaptersTask(String bookId, ArrayList<String> sortedChapterIds) {
			this.bookId = bookId;
			this.sortedChapterIds = sortedChapterIds;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			FormPoster formPoster = new FormPoster(getApplicationContext());

			formPoster.addField("book_id", bookId);

			for (int a = 0; a < sortedChapterIds.size(); a++) {
				formPoster.addField(("sort_data" + "[" + a + "]"), sortedChapterIds.get(a));
			}

			formPoster.post("https://www.storyhub.example/api/set_chapter_sort.php");

			return null;
		}
	}
}
