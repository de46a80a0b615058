/*
 * Dialog for entering a minimum and a maximum value. A MinMaxTextWatcher on each field removes any
 * keystroke that breaks the number format. The dialog hands both values to the listener only when
 * both parse as floats and min is strictly below max. Tapping the dialog background hides the soft
 * keyboard.
 */
package app.datastream3;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmezo.SMARTBT.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 最大最小值输入/确认对话框
 */
public final class MinMaxInputDialog implements View.OnClickListener {
    public Context context;
    public View dialogView = null;
    public AlertDialog dialog = null;


    public EditText minValueEdit, maxValueEdit;

    public MinMaxInputDialog(Context mContext) {
        this.context = mContext;
        dialog = new AlertDialog.Builder(mContext).create();
        dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_layout, null);
        dialog.setCancelable(false);
        TextView labTitle = dialogView.findViewById(R.id.labTitle);

        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏输入法
                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(dialogView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

            }
        });

        maxValueEdit = dialogView.findViewById(R.id.et_maxValue);
        maxValueEdit.addTextChangedListener(new MinMaxTextWatcher(maxValueEdit));


        // The watchers are attached before the fields are cleared, so these setText calls already
        // pass through them.
        minValueEdit = dialogView.findViewById(R.id.et_minValue);
        minValueEdit.addTextChangedListener(new MinMaxTextWatcher(minValueEdit));

        minValueEdit.setText("");
        maxValueEdit.setText("");
        dialogView.findViewById(R.id.cancel).setOnClickListener(this);
        dialogView.findViewById(R.id.btnok).setOnClickListener(this);

    }

    /**
     * 设置 最小值输入框 和 最大值输入框的默认值
     *
     * @param valueMin 最小值
     * @param valueMax 最大值
     */
    public final void setValues(String valueMin, String valueMax) {
        // These values are not checked until OK is pressed. Any text the watcher rejects would be
        // trimmed as soon as it is set.
        this.minValueEdit.setText(valueMin);
        this.maxValueEdit.setText(valueMax);
    }

    /**
     * Keeps an EditText limited to an optional minus sign, digits and at most two decimals. It
     * does this by deleting the last typed character whenever the text stops matching.
     */
    public static final class MinMaxTextWatcher implements TextWatcher {
        public EditText mEditText;

        /**
         * Guards against re-entry, because the setText call inside afterTextChanged fires this
         * watcher again.
         */
        public boolean mIsAfterTextChanged = true;

        public MinMaxTextWatcher(EditText editText) {
            mEditText = editText;
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
            if (mIsAfterTextChanged) {
                mIsAfterTextChanged = false;
                int selectionStart = mEditText.getSelectionStart();
                int selectionEnd = mEditText.getSelectionEnd();
                String temp = mEditText.getText().toString();
                // "12.5", "-3", "7." and a lone "-" match; "12.345" and "1.2.3" do not.
                Pattern p = Pattern.compile("^-?(\\d+\\.?\\d{0,2})?$");
                Matcher m = p.matcher(temp);
                if (!m.matches() && s.length() > 0) {
                    // 当不满足条件的时候
                    s.delete(Math.max(selectionStart - 1, 0), Math.max(selectionEnd, 0));
                    mEditText.setText(s);
                    mEditText.setSelection(s.length());
                }

                mIsAfterTextChanged = true;
            }
        }
    }

    public final void show() {
        dialog.show();
        Window window = dialog.getWindow();
        // The custom view is set after show() because AlertDialog installs its own layout when
        // first shown.
        window.setContentView(dialogView);
        WindowManager.LayoutParams lp = window.getAttributes();
        // ALWAYS_VISIBLE asks for the soft keyboard whenever the window takes focus. The flags
        // assignment leaves FLAG_DIM_BEHIND as the only flag.
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            dialog.dismiss();
        } else {
            String valueMin = this.minValueEdit.getText().toString();
            String valueMax = this.maxValueEdit.getText().toString();

            Toast toast = null;
            if (TextUtils.isEmpty(valueMin) || TextUtils.isEmpty(valueMax)) { // 如果有空值
                // 提示输入为空
                toast = Toast.makeText(context, R.string.toast_min_max_empty, Toast.LENGTH_SHORT);
                toast.show();
                return;

            } else {
                boolean parsed = true;
                try {
                    float fVmin = Float.parseFloat(valueMin);
                    float fVMax = Float.parseFloat(valueMax);
                    // Values containing a dot are normalised through String.valueOf. "7." becomes
                    // "7.0" and "3.50" becomes "3.5". Values without a dot are passed on exactly
                    // as typed.
                    if (valueMin.indexOf(".") > -1) {
                        valueMin = String.valueOf(fVmin);
                    }
                    if (valueMax.indexOf(".") > -1) {
                        valueMax = String.valueOf(fVMax);
                    }
                } catch (Exception e) {
                    // A lone "-" passes the watcher but fails here, so it ends in the min/max
                    // check toast.
                    parsed = false;
                }

                // 验证逻辑，确定minValue < maxValue
                if (parsed && Float.compare(Float.parseFloat(valueMin), Float.parseFloat(valueMax)) < 0) {
                    if (listener != null) {
                        listener.onValuesConfirmed(valueMin, valueMax);
                    }
                    this.dialog.dismiss();
                    return;
                }
                // 最小值需要小于最大值
                toast = Toast.makeText(context, R.string.toast_min_max_check, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Optional. When it is null, valid input still closes the dialog.
     */
    public Listener listener;
    public interface Listener {
        void onValuesConfirmed(String minValue, String maxValue);
    }
}
