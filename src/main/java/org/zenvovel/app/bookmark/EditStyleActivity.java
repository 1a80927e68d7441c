/*
 * Lets the user rename a highlighting style and change its background color, saving only on OK.
 * onCreate loads the style by id, and the init methods then wire the name editor, color picker and
 * buttons. Two pending values, pendingName and pendingBackground, carry the edits until saveStyle
 * writes them back. The original values give the preview its reference color and decide whether OK
 * is enabled. Opening the name editor hides the color panel, and opening the color panel hides the
 * name editor.
 */
package org.zenvovel.app.bookmark;

import util.ColorUtils;
import util.ViewFinder;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.LayoutIds;
import app.ui.StringIds;
import app.ui.ViewIds;

import com.google.android.material.slider.Slider;

import picker.ColorPickerController;

import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.book.PositionCodec;
import org.zenvovel.common.BaseActivity;
import org.zenvovel.common.ResourceIdsA;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.md.MdViewIds;
import org.zenvovel.md.color.ColorPreviewView;

public class EditStyleActivity extends BaseActivity {

    /**
     * Owns the color controls; its color is read back whenever the user moves a slider.
     */
    private final ColorPickerController colorPicker = new ColorPickerController();

    private ColorPreviewView colorPreview;
    private TextView colorHexView;
    private View colorPanel;

    private String pendingName;
    /**
     * Pending edits, carried across recreation through the saved instance state.
     */
    private long pendingBackground;

    // original values, for detecting changes
    private String originalName;
    private long originalBackground;

    private TextView nameView;
    private View nameDisplayRow;
    private EditText nameEdit;
    private View nameEditPanel;
    private Button okButton;

    /**
     * Stays null when no style exists for the id, in which case the activity finishes in onCreate.
     */
    private HighlightingStyle style;

    @Override
    protected int layoutId() {
        return LayoutIds.layoutD;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On recreation the style id comes from the saved bundle and is looked up before
        // super.onCreate. A fresh start reads the intent extra afterwards. Either way a missing id
        // defaults to -1.
        if (savedInstanceState != null) {
            style = LibraryClient.getInstance(this).getHighlightingStyle(
                    savedInstanceState.getInt("style.id", -1));
        }
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            style = LibraryClient.getInstance(this).getHighlightingStyle(
                    getIntent().getIntExtra("style.id", -1));
        }
        // Without a style nothing can be edited, so the activity closes before any view is set up.
        if (style == null) {
            finish();
            return;
        }

        originalName = PositionCodec.getDisplayName(this, style);
        originalBackground = style.background;
        // Restored pending values take precedence over the originals, so unsaved edits survive
        // activity recreation and OK stays enabled while they differ.
        pendingName = savedInstanceState != null
                ? savedInstanceState.getString("style.pending.name", originalName)
                : originalName;
        pendingBackground = savedInstanceState != null
                ? savedInstanceState.getLong("style.pending.bg", originalBackground)
                : originalBackground;

        TextView title = (TextView) ViewFinder.findView(this, ViewIds.controlIdG);
        title.setText(StringIds.stringF);

        initNameViews();
        initColorViews();
        initButtons();
        updateSaveButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the id and the pending values under the same keys onCreate reads back; nothing is
        // written when the style was never found.
        super.onSaveInstanceState(outState);
        if (style != null) {
            outState.putInt("style.id", style.styleId);
            outState.putString("style.pending.name", pendingName);
            outState.putLong("style.pending.bg", pendingBackground);
        }
    }

    private void initButtons() {
        okButton = (Button) ViewFinder.findView(this, ResourceIdsA.idSecond);
        okButton.setText(android.R.string.ok);
        okButton.setAllCaps(false);
        okButton.setLetterSpacing(0);
        okButton.setOnClickListener(v -> saveStyle(v));

        Button cancel = (Button) ViewFinder.findView(this, ResourceIdsA.idFirst);
        cancel.setText(android.R.string.cancel);
        cancel.setAllCaps(false);
        cancel.setLetterSpacing(0);
        cancel.setOnClickListener(v -> cancelEditing(v));
    }

    private void initColorViews() {
        colorHexView = (TextView) ViewFinder.findView(this, ViewIds.controlIdQ);
        nameDisplayRow = ViewFinder.findView(this, ViewIds.controlIdP);
        colorPanel = ViewFinder.findView(this, ViewIds.controlIdO);
        View controller = ViewFinder.findView(this, ViewIds.controlIdM);
        colorPreview = (ColorPreviewView) ViewFinder.findView(this, MdViewIds.viewIdA);

        // The picker starts from the pending color. The preview gets the original color as its
        // reference and the pending color as its current value.
        colorPicker.attachView(controller, ColorUtils.unpackColor(pendingBackground));

        colorPreview.setOriginalColor(ColorUtils.unpackColor(originalBackground));
        colorPreview.setUpdatedColor(ColorUtils.unpackColor(pendingBackground));

        updateColorHex();

        // Each of the three slider rows holds an inner Slider, and every one gets its own listener
        // routing to onSliderChanged.
        int[] sliderIds = {MdViewIds.viewIdD, MdViewIds.viewIdC, MdViewIds.viewIdB};
        for (int sliderId : sliderIds) {
            View slider = ViewFinder.findChildView(colorPanel, sliderId);
            Slider seekBar = (Slider) ViewFinder.findChildView(slider, MdViewIds.viewIdE);
            seekBar.addOnChangeListener(new ColorSliderListener(this));
        }

        ViewFinder.findView(this, ViewIds.controlIdN)
                .setOnClickListener(v -> toggleColorPanel(v));
    }

    private void initNameViews() {
        nameView = (TextView) ViewFinder.findView(this, ViewIds.controlIdV);
        nameEdit = (EditText) ViewFinder.findView(this, ViewIds.controlIdS);
        nameEditPanel = ViewFinder.findView(this, ViewIds.controlIdT);

        nameView.setText(pendingName);
        nameEdit.setText(pendingName);
        // Puts the cursor after the prefilled name.
        nameEdit.setSelection(nameEdit.length());

        nameEdit.setOnFocusChangeListener((v, hasFocus) -> onNameFocusChanged(v, hasFocus));

        // Every keystroke updates the pending name, mirrors it into the display label and rechecks
        // whether OK should be enabled.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pendingName = s.toString();
                nameView.setText(pendingName);
                updateSaveButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        nameEdit.setOnEditorActionListener((v, actionId, event) -> onNameEditorAction(v, actionId, event));

        ViewFinder.findView(this, ViewIds.controlIdR).setOnClickListener(v -> startEditing(v));
        ViewFinder.findView(this, ViewIds.controlIdU).setOnClickListener(v -> onEditToggleClick(v));
    }

    /**
     * Consumes any editor action from the keyboard by leaving edit mode.
     */
    private boolean onNameEditorAction(TextView v, int id, KeyEvent event) {
        showNameDisplay();
        return true;
    }

    private void onNameFocusChanged(View v, boolean hasFocus) {
        nameEditPanel.setSelected(hasFocus);
    }

    private void onEditToggleClick(View v) {
        // Switches between name editing and name display depending on whether the edit panel is
        // showing.
        if (nameEditPanel.getVisibility() == View.VISIBLE) {
            showNameDisplay();
        } else {
            showNameEditor();
        }
    }

    private void toggleColorPanel(View v) {
        if (colorPanel.getVisibility() == View.VISIBLE) {
            colorPanel.setVisibility(View.GONE);
        } else {
            showColorPanel();
        }
    }

    private void startEditing(View v) {
        showNameEditor();
    }

    /**
     * Closes the name editor and the keyboard first so only one editor is open.
     */
    private void showColorPanel() {
        showNameDisplay();
        colorPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the color panel and swaps the label for the edit field. It then focuses the field with
     * the cursor at the end and asks for the soft keyboard.
     */
    private void showNameEditor() {
        colorPanel.setVisibility(View.GONE);
        nameDisplayRow.setVisibility(View.VISIBLE);
        nameView.setVisibility(View.GONE);
        nameEditPanel.setVisibility(View.VISIBLE);
        nameEdit.requestFocus();
        nameEdit.setSelection(nameEdit.length());
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private void showNameDisplay() {
        // Clearing focus also unselects the edit panel through the focus listener.
        nameEdit.clearFocus();
        nameEditPanel.setVisibility(View.GONE);
        nameView.setVisibility(View.VISIBLE);
        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
    }

    /**
     * Leaves without saving, discarding the pending name and color.
     */
    private void cancelEditing(View v) {
        finish();
    }

    private void saveStyle(View v) {
        // Writes both pending values into the style even if only one changed, persists the style
        // and closes.
        PositionCodec.setName(this, style, pendingName);
        style.background = pendingBackground;
        LibraryClient.getInstance(this).saveHighlightingStyle(style);
        finish();
    }

    public static void onColorSliderChanged(
            EditStyleActivity activity, Slider slider,
            float value, boolean fromUser) {
        activity.onSliderChanged(slider, value, fromUser);
    }

    /**
     * Acts only on user-made changes. It ignores the slider's own value and reads the combined
     * color from the picker, and a null picker color leaves everything unchanged.
     */
    private void onSliderChanged(Slider slider, float value, boolean fromUser) {
        if (fromUser) {
            final Integer pickedColor = colorPicker.getColor();
            if (pickedColor != null) {
                pendingBackground = ColorUtils.packColor(pickedColor);
                colorPreview.setUpdatedColor(ColorUtils.unpackColor(pendingBackground));
                updateColorHex();
                updateSaveButton();
            }
        }
    }

    private void updateColorHex() {
        // Shows the color as lowercase hex, so red 255, green 128 and blue 0 give "#ff8000"; with
        // no color it shows a dash.
        if (ColorUtils.hasColor(pendingBackground)) {
            colorHexView.setText(String.format("#%02x%02x%02x",
                    ColorUtils.red(pendingBackground),
                    ColorUtils.green(pendingBackground),
                    ColorUtils.blue(pendingBackground)));
        } else {
            colorHexView.setText("—");
        }
    }

    private void updateSaveButton() {
        // The null check lets this run before initButtons has assigned the button. OK is enabled
        // when the name or the background differs from the original, so reverting both edits
        // disables it again.
        if (okButton != null) {
            okButton.setEnabled(!originalName.equals(pendingName)
                    || originalBackground != pendingBackground);
        }
    }
}
