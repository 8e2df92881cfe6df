/*
 * Runs the drawing screen: a canvas over an optional background photo, a sliding palette with
 * colour swatches, an eraser and a brush-size bar, and toolbar actions for send, share, undo,
 * background and delete. onCreate looks up the views and wires their listeners, then
 * onCreateOptionsMenu applies the default brush colour, which needs the inflated menu because the
 * brush icon is its last item. Brush colour, width and erase state are pushed into DrawingView and
 * mirrored in the toolbar icon and the BrushWidthPreview. A picked photo arrives in
 * onActivityResult, which records its source size in BackgroundImageDetails and shows a scaled
 * copy. A launch with a pick action is treated as a reply and loads the received drawing from the
 * thread metadata.
 */
package co.selmetra.doodle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import io.branch.referral.Branch;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
  /**
   * Request code given to the photo picker in setBgImage and matched in onActivityResult to
   * recognise that result.
   */
  private static final int                            SELECT_PHOTO        = 1987;

  ImageView                                           backgroundImage;
  /**
   * Null means no picked photo is set, which lets setBgImageDialog open the picker directly
   * instead of offering to replace or clear.
   */
  private BackgroundImageDetails                      backgroundImageDetails;
  /**
   * Cleared whenever the background is cleared or replaced by a picked photo; passed with the
   * details to SendDrawing and ShareDrawing.
   */
  String                                              backgroundURL;
  private BrushWidthPreview                           brushWidthPreview;
  /**
   * Cursor into getColors that is shared across the recursive calls of setSwatchesR; setSwatches
   * resets it to zero before each walk.
   */
  private int                                         colorIndex;
  /** Root of the layout with which the doodle is captured. */
  private View                                        doodleHolder;
  private DrawingView                                 drawingView;
  // Tracks whether eraseMode is on / what would happen on next touch
  private boolean                                     eraseMode           = false;

  private ShareActionProvider                         mShareActionProvider;

  /**
   * Set once the activity is known to have been opened by a pick intent, that is, as a reply.
   */
  boolean                                             mPicking            = false;

  SlidingUpPanelLayout                                mSlidingUpPanelLayout;

  private Menu                                        menu;

  /**
   * This flag and the next two let each event be tracked only the first time it happens in this
   * activity instance.
   */
  private boolean                                     trackedUndo         = false;

  private boolean                                     trackedPalette      = false;

  boolean                                             trackedColor        = false;

  /**
   * Acts only on a pick intent: it marks the screen as a reply, shows the Up button, and loads the
   * drawing described by the thread metadata into the canvas and background view.
   */
  private void checkMessengerIntent(final Intent intent) {
    // fb intent
    if (Intent.ACTION_PICK.equals(intent.getAction())) {
      final MessengerThreadParams messengerThreadParams = MessengerUtils
          .getMessengerThreadParamsForIntent(getIntent());

      mPicking = true;
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      final String metadata = messengerThreadParams.metadata;
      // Without metadata nothing is loaded and the canvas stays empty.
      if (metadata != null) {
        Log.d("mThreadParams", metadata);
        new ReceiveDrawing(this, metadata, drawingView, backgroundImage)
        .execute();
      } else {
        Log.d("mThreadParams", "Thread parames metadata null");
      }
    }
  }

  /**
   * Drops both ways a background can be held, the URL and the picked-photo details, so a later
   * send or share sees no background, then blanks the view.
   */
  final void clearBgImage() {
    backgroundURL = null;
    backgroundImageDetails = null;
    ((ImageView) findViewById(R.id.backgroundImage)).setImageDrawable(null);
  }

  /**
   * The toolbar icon changes before the canvas mode; both depend on the menu already being
   * inflated, because setBrushIcon writes to its last item.
   */
  final void eraserTapped() {
    eraseMode = true;
    updateDrawerOpenIcon(true);
    setEraseMode(true);
  }

  /**
   * Builds the toolbar brush icon tinted with the given colour, for setBrushColor and
   * updateDrawerOpenIcon.
   */
  private Drawable generateColoredBrushDrawable(final int color) {
    Drawable result;
    // A MULTIPLY filter with white would leave the drawable's own colors unchanged, so a separate
    // white icon is used.
    if (color == Color.WHITE) {
      result = getResources().getDrawable(R.drawable.ic_action_content_brush_white);
    } else {
      result = getResources().getDrawable(R.drawable.ic_action_content_brush_selected);
      result.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }
    return result;
  }

  /**
   * A template object to keep track of the list of colors in the palette.
   *
   * @return list of colors
   */
  private List getColors() {
    // Raw list of Integer colours, built anew on every call, so setSwatchesR rebuilds it for each
    // button.
    final List colorList = new ArrayList();
    // reverse these
    colorList.add(0xFFFC0D1B);
    colorList.add(0xFF9B3F10);
    colorList.add(0xFFFD7822);
    colorList.add(0xFFFDF035);
    colorList.add(0xFF95E032);
    colorList.add(0xFFFFFFFF);
    colorList.add(0xFF000000);
    colorList.add(0xFFFD5CEB);
    colorList.add(0xFFA321C2);
    colorList.add(0xFF1938F9);
    colorList.add(0xFF21C0FB);
    // Combined with the back-to-front walk in setSwatchesR, buttons end up coloured in the order
    // the colours are added, provided the layout holds exactly eleven swatch buttons: the last
    // button gets index 0, which after reversing is the last colour added.
    Collections.reverse(colorList);
    return colorList;
  }

  /**
   * Same value as the first colour added in getColors; onCreateOptionsMenu applies it as the
   * starting brush colour.
   */
  public static int getDefaultColor() {
    return 0xFFFC0D1B;
  }

  /**
   * Lies inside the 10 to 100 range that the seek bar mapping in onCreate produces.
   */
  private int getDefaultWidth() {
    return 40;
  }

  /**
   * On confirmation it starts a fresh MainActivity and finishes this one, so the canvas,
   * background and one-shot tracking flags all start over; the new intent has no pick action, so
   * it is not treated as a reply. Choosing no only closes the dialog.
   */
  private void restart() {
    Tracking.track(this, "canvas.Delete");
    new AlertDialog.Builder(this).setIcon(R.drawable.ic_delete)
    .setTitle(R.string.are_you_sure).setMessage(R.string.this_will_delete_the_doodle)
    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog,
          final int whichButton) {
        Tracking.track(MainActivity.this, "delete.Confirm");
        startActivity(new Intent(MainActivity.this, MainActivity.class));
        finish();
      }
    }).setNegativeButton(android.R.string.no, null).show();
  }

  /**
   * Reached from the btn_send button; the menu send item goes to share instead.
   */
  final void send() {
    new SendDrawing(this, drawingView, backgroundImage, backgroundImageDetails, doodleHolder, backgroundURL)
    .execute();
  }

  /**
   * Records whether a background already existed, then opens a picker for any image type; the
   * choice comes back through onActivityResult under SELECT_PHOTO.
   */
  final void setBgImage() {
    final JSONObject mixPanelProps = new JSONObject();
    try {
      mixPanelProps.put("Background_exists", backgroundImageDetails != null);
    } catch (final JSONException e) {
      throw new RuntimeException(e);
    }
    Tracking.track(this, "canvas.Background", mixPanelProps);
    final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
    photoPickerIntent.setType("image/*");
    startActivityForResult(photoPickerIntent, SELECT_PHOTO);
  }

  private void setBgImageDialog() {
    if (backgroundImageDetails == null) {
      setBgImage();
    } else {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setIcon(R.drawable.ic_photo_black_24dp);
      // The same props object is tracked first with Type Shown, then the click handler overwrites
      // Type and tracks again, so each choice produces two events.
      final JSONObject mixPanelProps = new JSONObject();
      try {
        mixPanelProps.put("Type", "Shown");
        Tracking.track(this, "background.ActionSheet", mixPanelProps);
      } catch (final JSONException e) {
        throw new RuntimeException(e);
      }
      builder.setTitle(R.string.replace_or_clear_background_image);
      builder.setItems(new String[] { getString(R.string.clear_background_image),
          getString(R.string.replace_background_image) },
          new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          // Indices follow the item array: 0 clears, 1 replaces; any other index keeps Type as
          // Shown and is still tracked below.
          switch (which) {
          case 0:
          try {
            mixPanelProps.put("Type", "Clear");
          } catch (final JSONException e) {
            throw new RuntimeException(e);
          }
          clearBgImage();
          break;
          case 1:
            try {
              mixPanelProps.put("Type", "Replace");
            } catch (final JSONException e) {
              throw new RuntimeException(e);
            }
            setBgImage();
            break;
          default:
            }
          Tracking.track(MainActivity.this, "background.ActionSheet", mixPanelProps);
        }
      });
      builder.create().show();
    }
  }

  /**
   * Picking a colour always leaves erase mode; the icon step needs the menu, so this is first
   * called from onCreateOptionsMenu.
   */
  final void setBrushColor(final int color) {
    drawingView.chooseColor(color);
    setBrushIcon(generateColoredBrushDrawable(color));
    setBrushPreviewColor(color);
    setEraseMode(false);
  }

  private void setBrushIcon(final Drawable icon) {
    // Assumes the brush item is the last entry of the main menu.
    menu.getItem(menu.size() - 1).setIcon(icon);
  }

  /** Updates the brushWidthPreview circle and causes it to be redrawn. */
  final void setBrushPreview(final int radius) {
    brushWidthPreview.setRadius(radius);
    brushWidthPreview.invalidate();
  }

  private void setBrushPreviewColor(final int color) {
    brushWidthPreview.setColor(color);
    brushWidthPreview.invalidate();
  }

  final void setBrushWidth(final int width) {
    drawingView.chooseWidth(width);
  }

  /**
   * Keeps the local flag and the canvas in step; trackPaletteOpen reads the flag to report the
   * current tool.
   */
  private void setEraseMode(final boolean mode) {
    eraseMode = mode;
    drawingView.setEraseMode(mode);
  }

  private void setShareIntent(final Intent shareIntent) {
    // Does nothing on older API levels or when no provider has been set.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && mShareActionProvider != null) {
      mShareActionProvider.setShareIntent(shareIntent);
    }
  }

  /**
   * Gives the eraser button its own listener and excludes it by id in setSwatchesR, so it takes no
   * colour.
   */
  private void setSwatches() {
    final ViewGroup colorSwatchHolder = (ViewGroup) findViewById(R.id.colorSwatchHolder);
    final ImageButton eraseButton = (ImageButton) colorSwatchHolder.findViewById(R.id.eraseButton);
    eraseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        eraserTapped();
        mSlidingUpPanelLayout.collapsePanel();
        if (!trackedColor) {
          Tracking.track(MainActivity.this, "palette.Color", "Type", "eraser");
          trackedColor = true;
        }
      }
    });
    colorIndex = 0;
    setSwatchesR(colorSwatchHolder);
  }

  /** Uses recursion to go through every subcomponent and set relevant colors. */
  private void setSwatchesR(final ViewGroup viewGroup) {
    // Walks children back to front and descends into nested groups depth-first, so colorIndex
    // counts across all of them; more non-eraser buttons than colours would make the get call
    // throw.
    for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
      final View childView = viewGroup.getChildAt(i);
      if (childView instanceof ViewGroup) {
        setSwatchesR((ViewGroup) childView);
      } else if (childView instanceof Button && childView.getId() != R.id.eraseButton) {
        // Copied into a final local so each button's listener keeps its own colour.
        final int selectedColor = (Integer) getColors().get(colorIndex);
        childView.setBackgroundColor(selectedColor);
        childView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            setBrushColor(selectedColor);
            mSlidingUpPanelLayout.collapsePanel();
            if (!trackedColor) {
              // The colour is tracked as the decimal value of its ARGB int, so opaque colours come
              // out negative, e.g. 0xFF000000 becomes "-16777216".
              Tracking.track(MainActivity.this, "palette.Color", "Type", selectedColor + "");
              trackedColor = true;
            }
          }
        });
        colorIndex++;
      }
    }
  }

  private void share() {
    new ShareDrawing(this, drawingView, backgroundImage, backgroundImageDetails, doodleHolder, backgroundURL)
    .execute();
    Tracking.track(this, "share.External");
  }

  /**
   * Runs on every palette tap, opening or closing, but only the first call sends the event.
   */
  private void trackPaletteOpen() {
    final JSONObject mixPanelProps = new JSONObject();
    try {
      mixPanelProps.put("Current_selection", eraseMode ? "Eraser" : "Brush");
    } catch (final JSONException e) {
      throw new RuntimeException(e);
    }
    if (!trackedPalette) {
      Tracking.track(this, "canvas.Palette", mixPanelProps);
      trackedPalette = true;
    }
  }

  private void undo() {
    drawingView.undo();
  }

  /** Changes drawer open icon according to pen/eraser selected. */
  private void updateDrawerOpenIcon(final boolean isErase) {
    if (isErase) {
      final int grey = 0xFF666666;
      final Drawable eraserIcon = getResources().getDrawable(
          R.drawable.ic_brush_erase_primary_24dp).mutate();
      eraserIcon.setColorFilter(grey, PorterDuff.Mode.MULTIPLY);
      setBrushIcon(eraserIcon);
    } else {
      setBrushIcon(generateColoredBrushDrawable(drawingView.getPaintColor()));
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode,
      final Intent imageReturnedIntent) {
    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    InputStream imageStream;
    switch (requestCode) {
    case SELECT_PHOTO:
      if (resultCode == RESULT_OK) {
        // A picked photo replaces any URL-based background.
        backgroundURL = null;
        final Uri selectedImage = imageReturnedIntent.getData();
        try {
          imageStream = getContentResolver().openInputStream(selectedImage);
        } catch (final FileNotFoundException e) {
          throw new RuntimeException(e);
        }
        // The full image is decoded only to record its width and height for getBgFrame; the
        // displayed copy is loaded separately below.
        setBackgroundImageDetails(BitmapFactory.decodeStream(imageStream));
        try {
          imageStream.close();
        } catch (final IOException e) {
          throw new RuntimeException(e);
        }
        final ImageView imageView = (ImageView) findViewById(R.id.backgroundImage);
        // Load the picked image, scaled down to fit the screen
        final Display display = getWindowManager().getDefaultDisplay();
        // With onlyScaleDown and centerInside a large photo shrinks to fit while keeping its
        // aspect ratio and a small one stays as is: 4000x3000 on a 1080x1920 screen scales by
        // min(0.27, 0.64) to 1080x810. The memory policy neither reads nor fills Picasso's cache.
        final int width = display.getWidth();
        final int height = display.getHeight();
        if (width > 0 || height > 0) {
          Picasso.with(this).load(selectedImage).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
          .noFade().resize(width, height).onlyScaleDown().centerInside()
          .into(imageView);
        }
      }
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    AppEventsLogger.activateApp(this);
    // A pick action means the app was opened as a reply; the Source super property then rides on
    // every later event.
    final Boolean fromMessenger = Intent.ACTION_PICK.equals(getIntent().getAction());
    final JSONObject mixPanelProps = new JSONObject();
    try {
      if(fromMessenger){
        mixPanelProps.put("Source", "FB_reply");
      } else {
        mixPanelProps.put("Source", "Springboard");
      }
    } catch (final JSONException e) {
      throw new RuntimeException(e);
    }
    Tracking.registerSuperProperties(this, mixPanelProps);
    if(fromMessenger){
      Tracking.track(this, "app.messenger.didHandleReplyWithContext");
    }
    Tracking.track(this, "app.Launch");
    // These lookups come before the listeners and checkMessengerIntent, which all use them.
    drawingView = (DrawingView) findViewById(R.id.drawing);
    backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
    doodleHolder = findViewById(R.id.doodleHolder);
    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    drawerOverlay = findViewById(R.id.drawer_overlay);
    drawerOverlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        mSlidingUpPanelLayout.collapsePanel();
      }
    });
    mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
    mSlidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
      @Override
      public void onPanelAnchored(final View panel) {
      }
      @Override
      public void onPanelCollapsed(final View panel) {
      }
      @Override
      public void onPanelExpanded(final View panel) {
      }
      @Override
      public void onPanelHidden(final View panel) {
      }
      @Override
      public void onPanelSlide(final View panel, final float slideOffset) {
        if (slideOffset > 0) {
          // Make the overlay appear
          drawerOverlay.setVisibility(View.VISIBLE);
        } else {
          // Make the overlay hide so you can interact with the canvas
          drawerOverlay.setVisibility(View.GONE);
        }
        // Overlay opacity follows the slide offset, so it fades in as the panel rises; older API
        // levels only show or hide it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          drawerOverlay.setAlpha(slideOffset);
        }
      }
    });
    final View sendButton = findViewById(R.id.btn_send);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        send();
      }
    });

    final SeekBar sb = (SeekBar) findViewById(R.id.seekBarBrushSize);
    brushWidthPreview = (BrushWidthPreview) findViewById(R.id.brushSizePreview);
    sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Maps progress 0 to 100 onto widths 10 to 100, e.g. progress 50 gives 10 + 45 = 55.
        final int newWidth = (int) (10 + 90 * (progress / 100.0));
        setBrushWidth(newWidth);
        setBrushPreview(newWidth);
      }

      @Override
      public void onStartTrackingTouch(final SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(final SeekBar seekBar) {
        Tracking.track(MainActivity.this, "palette.BrushSize");
      }
    });
    // Inverse of the mapping above: width 40 gives (int) 33.3 = 33; if this changes the progress,
    // the listener turns 33 back into (int) 39.7 = 39, not 40.
    sb.setProgress((int) (100 * (getDefaultWidth() - 10) / 90.0));

    setSwatches();

    // Runs last because it needs the canvas, the background view and the support action bar.
    checkMessengerIntent(getIntent());
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    // Stored before setBrushColor, which writes the brush icon through this menu.
    this.menu = menu;
    setBrushColor(getDefaultColor());
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Up returns true at once; the other handled items break and still pass through to the
    // superclass.
    switch (item.getItemId()) {
    // Respond to the action bar's Up/Home button
    case android.R.id.home:
      onBackPressed();
      return true;
    case R.id.action_send:
      share();
      break;
    case R.id.action_palette:
      if (mSlidingUpPanelLayout.isPanelExpanded()) {
        mSlidingUpPanelLayout.collapsePanel();
      } else {
        mSlidingUpPanelLayout.expandPanel();
      }
      // Called both when opening and when closing the palette.
      trackPaletteOpen();
      break;
    case R.id.action_undo:
      undo();
      if (!trackedUndo) {
        Tracking.track(this, "canvas.Undo");
        trackedUndo = true;
      }
      break;
    case R.id.action_background:
      setBgImageDialog();
      break;
    case R.id.action_delete:
      restart();
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pairs with activateApp in onCreate.
    AppEventsLogger.deactivateApp(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Branch init
    Branch.getInstance(getApplicationContext()).initSession();
  }

  /**
   * Dims the canvas while the palette slides up and collapses it when tapped.
   */
  View               drawerOverlay;

  public void setBackgroundImageDetails(final Bitmap bitmap) {
    backgroundImageDetails = new BackgroundImageDetails(this, bitmap);
  }

  /**
   * Keeps only the source photo's size and the activity, so getBgFrame reads the background view's
   * size at call time; before layout that size is zero and the frame comes out empty.
   */
  static class BackgroundImageDetails {
    final MainActivity activity;
    final int                   sourceWidth;
    final int                   sourceHeight;

    public BackgroundImageDetails(final MainActivity activity, final Bitmap bitmap) {
      this.activity = activity;
      sourceWidth = bitmap.getWidth();
      sourceHeight = bitmap.getHeight();
    }

    /**
     * Figures out from the size of the source image where the background image is placed when scaled to fill the background view.
     * @return JSON String describing x, y, width, height of the background image in terms of the background view.
     */
    public String getBgFrame() {
      final JSONObject bgFrame = new JSONObject();
      final int holderWidth = activity.backgroundImage.getWidth();
      final int holderHeight = activity.backgroundImage.getHeight();
      // Fills the view and crops the overflow: a 1000x1000 source in a 1080x1920 view gives scale
      // max(1.08, 1.92) = 1.92, a 1920x1920 frame, x = -420 and y = 0.
      final float scale = Math.max(holderWidth / (float) sourceWidth, holderHeight / (float) sourceHeight);
      final float newWidth = scale * sourceWidth;
      final float newHeight = scale * sourceHeight;
      // Offsets turn negative on the cropped axis because the scaled image overhangs both sides
      // equally.
      final float newHorizontalOffset = (holderWidth - newWidth)/2;
      final float newVerticalOffset = (holderHeight - newHeight)/2;
      try {
        bgFrame.put("width", newWidth);
        bgFrame.put("height", newHeight);
        bgFrame.put("x", newHorizontalOffset);
        bgFrame.put("y", newVerticalOffset);
      } catch (final JSONException e) {
        throw new RuntimeException(e);
      }
      return bgFrame.toString();
    }
  }
}
