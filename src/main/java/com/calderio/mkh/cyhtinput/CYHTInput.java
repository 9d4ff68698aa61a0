/*
 * Builds a single input row: a horizontal LinearLayout holding an optional left icon, a borderless
 * EditText that takes the spare width, an optional unit label and an optional right icon, over a
 * rounded, stroked background with a separate look when disabled. setType picks the keyboard,
 * length limits and formatting watchers for the chosen InputType, such as money cut to two
 * decimals or bank card digits grouped by four. When the edit text loses focus, focusListener
 * checks for empty input and, for phone, mail and ID types, the format, then shows a Toast and
 * clears valid. validate() forces that check and returns the result. The border setters and
 * refreshBackground all route through updateBackground, which stores the values and rebuilds the
 * drawable.
 */
package com.calderio.mkh.cyhtinput;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CYHTInput extends LinearLayout {
	public enum InputType {
		TEXT, PHONE, MAIL, NUMBER, IDCARD, PASSWORD, MONEY, BANKCARD
	}

	private Context context;
	/**
	 * Read by focusListener to choose the format check and passed to applyInputType by setType.
	 */
	private InputType type = InputType.TEXT;// 默认类型是文本

	private EditText editText; // 输入框
	private ImageView leftIcon; // 左图标
	private ImageView rightIcon; // 右图标
	private TextView unitText;// 单位

	private LayoutParams leftIconParams; // 左图标布局属性
	private LayoutParams editParams; // 输入框布局属性
	private LayoutParams rightIconParams; // 右图标布局属性
	private boolean emptyAllowed = false;// 默认不允许空
	/**
	 * Reset to true by validate() and set to false only by focusListener, so it reflects the last
	 * blur check.
	 */
	private boolean valid = true;// 默认检测是否有效
	/**
	 * Toast text for empty input. setHint(String) fills it when it is still empty, and
	 * focusListener falls back to a fixed message.
	 */
	private String errorHint;// 错误提示
	private int backgroundColor = 0xffffffff;// 背景色
	private int disabledBackgroundColor = 0xffd2d2d2;// 不可用时背景色
	/**
	 * In sp, as applied by setTextSize.
	 */
	private int textSize = 16;// 文本大小
	private int textColor = 0xff434343;// 文本颜色
	/**
	 * In dp, converted by dpToPx in updateBackground.
	 */
	private int strokeWidth = 1;// 边框宽度
	private int strokeColor = 0xffececec;// 边框颜色
	private int disabledStrokeColor = 0xffc2c2c2;// 不可用时边框颜色
	/**
	 * In dp, converted by dpToPx in updateBackground.
	 */
	private int cornerRadius = 3;// 边框弧度
	private int iconMargin = 9;// 左右图标与文本之间的间隙
	/**
	 * Icon width and height are in dp and are only read in the constructor, so changing them later
	 * has no effect on the icons.
	 */
	private int iconWidth = 20;// 图标宽度
	private int iconHeight = 25;// 图标高度

	OnFocusChangeListener focusListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Checks run only on blur, so the user is not interrupted while typing.
			if (!hasFocus) {// 是否失去焦点
				String text = editText.getText().toString().trim();
				// Whitespace-only input counts as empty because of the trim above.
				if (!emptyAllowed && TextUtils.isEmpty(text)) {
					if (TextUtils.isEmpty(errorHint))
						errorHint = "请在文本框中输入内容";
					Toast.makeText(context, errorHint, Toast.LENGTH_SHORT).show();
					// Clears any leftover spaces so the field is truly empty.
					editText.setText("");
					valid = false;
				} else if (text.length() != 0) {// 不为空
					switch (type) {
						case PHONE:// 电话
							// For example, 13812345678 passes: "13" plus any digit, then 8 more
							// digits, 11 in all. A 15 prefix must be followed by a digit other
							// than 4, and an 18 prefix by 0 or 5 to 9.
							if (!isValidPhone(text)) {
								Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
								valid = false;
							}
							break;
						case MAIL:// 邮件
							if (!isValidMail(text)) {
								Toast.makeText(context, "请输入正确的邮件地址", Toast.LENGTH_SHORT).show();
								valid = false;
							}
							break;
						case IDCARD:// 身份证号
							// Only the length is checked: 15 or 18 characters pass, whatever they
							// contain.
							if (text.length() != 18 && text.length() != 15) {
								Toast.makeText(context, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
								valid = false;
							}
							break;
						// TEXT, NUMBER, PASSWORD, MONEY and BANKCARD get no format check on blur.
						default:
							break;
					}
				}
			}
		}
	};

	public CYHTInput(Context context) {
		this(context, null);
	}

	public CYHTInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The row is at least 50dp tall even when its children are smaller.
		setMinimumHeight(dpToPx(50));

		leftIcon = new ImageView(context);
		leftIconParams = new LayoutParams(dpToPx(iconWidth), dpToPx(iconHeight));
		leftIconParams.gravity = Gravity.CENTER_VERTICAL;
		leftIcon.setVisibility(GONE);

		editText = new EditText(context);
		// Zero width with weight 1 lets the edit text take whatever the icons and unit leave over.
		editParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);

		rightIcon = new ImageView(context);
		rightIconParams = new LayoutParams(dpToPx(iconWidth), dpToPx(iconHeight));
		rightIconParams.gravity = Gravity.CENTER_VERTICAL;
		rightIcon.setVisibility(GONE);

		unitText = new TextView(context);
		LayoutParams unitParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		unitParams.gravity = Gravity.CENTER_VERTICAL;

		addView(leftIcon, leftIconParams);
		addView(editText, editParams);
		// The unit sits between the edit text and the right icon, in this order of adding.
		addView(unitText, unitParams);
		addView(rightIcon, rightIconParams);

		// Removes the EditText's own underline so only the container's background shows. The
		// container's background stays unset until updateBackground runs through refreshBackground
		// or a border setter.
		editText.setBackgroundDrawable(null);
		editText.setPadding(0, 0, 0, 0);
		leftIcon.setVisibility(GONE);
		rightIcon.setVisibility(GONE);
		unitText.setVisibility(GONE);
		editText.setOnFocusChangeListener(focusListener);

		setTextSize(textSize);
		setTextColor(textColor);
	}

	/**
	 * Rounds to the nearest pixel. For example, 50dp at density 2.0 gives 100.5 and is truncated
	 * to 100.
	 */
	private int dpToPx(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;

		return (int) (dpValue * scale + 0.5f);
	}

	private StateListDrawable createStateDrawable(Drawable normalDrawable, Drawable disabledDrawable) {
		StateListDrawable result = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so the enabled entry must come
		// first.
		result.addState(new int[] { android.R.attr.state_enabled }, normalDrawable);
		// The empty state set matches any state, so it catches the disabled case only because it
		// is last.
		result.addState(new int[] {}, disabledDrawable);
		return result;
	}

	private void applyInputType(InputType type) {
		switch (type) {
			case TEXT:// 文本
				editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				break;
			case PHONE:// 电话号码
				// The 11-character limit matches the length the phone regex accepts.
				InputFilter[] filters = { new InputFilter.LengthFilter(11) };
				editText.setInputType(android.text.InputType.TYPE_CLASS_PHONE | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				editText.setFilters(filters);
				editText.setSingleLine(true);
				break;
			case MAIL:// 邮箱
				editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
						| android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				editText.setSingleLine(true);
				break;
			case NUMBER:// 数字
				editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
				editText.setSingleLine(false);
				editText.setHorizontallyScrolling(false);
				break;
			case IDCARD:// 身份证
				// setFilters replaces any filters already set, so this limit and setMaxLength
				// overwrite each other, depending on which is called last.
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18) });
				editText.setSingleLine(true);
				break;
			case PASSWORD:// 密码
				editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break;
			case MONEY:// 金额
				editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
				editText.setSingleLine(true);
				// Money input relies on moneyWatcher to limit decimals and leading zeros.
				editText.addTextChangedListener(moneyWatcher);// 设置只能输入小数点后两位
				break;
			case BANKCARD:// 银行卡
				editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
				editText.setSingleLine(true);
				// Bank card input relies on bankCardWatcher to reinsert a space after every 4
				// digits.
				editText.addTextChangedListener(bankCardWatcher);// 设置每4位空一格
				break;
			default:
				break;
		}
	}

	public void refreshBackground() {
		updateBackground(backgroundColor, disabledBackgroundColor, strokeWidth, strokeColor, disabledStrokeColor);
	}

	private boolean isValidMail(String mail) {
		String check = "^([a-zA-Z0-9_.+-])+@([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+)+$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(mail);
		return matcher.matches();
	}

	private boolean isValidPhone(String phone) {
		String check = "^((13[0-9])|(15[^4\\D])|(18[05-9]))\\d{8}$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(phone);
		return matcher.matches();
	}

	public void updateBackground(int backgroundColor, int disabledBackgroundColor, int strokeWidth, int strokeColor, int disabledStrokeColor) {
		this.backgroundColor = backgroundColor;
		this.disabledBackgroundColor = disabledBackgroundColor;
		this.strokeWidth = strokeWidth;
		this.strokeColor = strokeColor;
		this.disabledStrokeColor = disabledStrokeColor;
		// Corner radius and stroke width are stored in dp and converted here. The colours are used
		// as given.
		int radiusPx = dpToPx(cornerRadius);
		int strokeWidthPx = dpToPx(strokeWidth);

		GradientDrawable normalDrawable = new GradientDrawable();
		normalDrawable.setCornerRadius(radiusPx);
		normalDrawable.setColor(backgroundColor);
		normalDrawable.setStroke(strokeWidthPx, strokeColor);

		GradientDrawable disabledDrawable = new GradientDrawable();
		disabledDrawable.setCornerRadius(radiusPx);
		disabledDrawable.setColor(disabledBackgroundColor);
		disabledDrawable.setStroke(strokeWidthPx, disabledStrokeColor);
		setBackgroundDrawable(createStateDrawable(normalDrawable, disabledDrawable));
	}

	public boolean validate() {
		// Moving focus in and then clearing it makes the edit text lose focus, so focusListener
		// runs its blur checks and may set valid back to false.
		requestFocus();
		valid = true;
		clearFocus();
		return valid;
	}

	/*** 方法区 ***/
	@Override
	public void clearFocus() {
		// Only the inner edit text is cleared, which is what fires focusListener.
		editText.clearFocus();
	}

	public String getHint() {
		// Returns "" instead of null when no hint is set.
		return editText.getHint() == null ? "" : editText.getHint().toString();
	}

	public String getText() {
		return editText.getText().toString();
	}

	/**
	 * 是否允许为空
	 * 
	 * @param allowed
	 */
	public void setEmpty(boolean allowed) {
		this.emptyAllowed = allowed;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (editText != null) {
			editText.setEnabled(enabled);
		}
		// While editText is still null only the container changes. After that, the child's enabled
		// state keeps the state drawable and the input in step.
		super.setEnabled(enabled);
	}

	/**
	 * 设置错误时提示
	 * 
	 * @param errorHint
	 */
	public void setErrorHint(String errorHint) {
		this.errorHint = errorHint;
	}

	public void setHint(CharSequence hint) {
		editText.setHint(hint);
	}

	public void setHint(String hint) {
		editText.setHint(hint);
		// Only the String overload seeds errorHint. The CharSequence one leaves it unchanged.
		if (TextUtils.isEmpty(errorHint))
			errorHint = hint;
	}

	/**
	 * 设置输入框对齐方式
	 * 
	 * @param gravity
	 */
	public void setInputGravity(int gravity) {
		editText.setGravity(gravity);
	}

	/**
	 * 加载左图标
	 * 
	 * @param drawableRes
	 */
	public void setLeftIcon(int drawableRes) {
		leftIcon.setVisibility(VISIBLE);
		leftIcon.setImageResource(drawableRes);
		// The gap goes on the icon's right side, and the edit text's left margin is cleared so the
		// gap is not doubled.
		leftIconParams.rightMargin = dpToPx(iconMargin);
		editParams.leftMargin = 0;
	}

	public void setLeftIconClickListener(OnClickListener listener) {
		// A null listener is ignored, so an existing listener cannot be removed this way.
		if (listener != null)
			leftIcon.setOnClickListener(listener);
	}

	public void setLeftIconState(boolean isShow) {
		if (isShow)
			leftIcon.setVisibility(VISIBLE);
		else
			leftIcon.setVisibility(GONE);
	}

	/**
	 * 最大输入长度
	 * 
	 * @param len
	 */
	public void setMaxLength(int len) {
		InputFilter[] filters = { new InputFilter.LengthFilter(len) };
		editText.setFilters(filters);
	}

	/**
	 * 设置输入框最大行数，超过便会滚动
	 * 
	 * @param lines
	 */
	public void setMaxLines(int lines) {
		editText.setMaxLines(lines);
	}

	/**
	 * 设置四个角的弧度
	 * 
	 * @param radius
	 */
	public void setRadius(int radius) {
		cornerRadius = radius;
		// Rebuilds the drawable because the radius is only read inside updateBackground.
		updateBackground(backgroundColor, disabledBackgroundColor, strokeWidth, strokeColor, disabledStrokeColor);
	}

	/**
	 * 加载右图标
	 * 
	 * @param drawableRes
	 */
	public void setRightIcon(int drawableRes) {
		rightIcon.setVisibility(VISIBLE);
		rightIcon.setImageResource(drawableRes);
		// Mirrors setLeftIcon: the gap goes on the icon's left side.
		rightIconParams.leftMargin = dpToPx(iconMargin);
		editParams.rightMargin = 0;
	}

	public void setRightIconClickListener(OnClickListener listener) {
		if (listener != null)
			rightIcon.setOnClickListener(listener);
	}

	public void setRightIconState(boolean isShow) {
		if (isShow)
			rightIcon.setVisibility(VISIBLE);
		else
			rightIcon.setVisibility(GONE);
	}

	/**
	 * 是否使用单行样式
	 * 
	 * @param single
	 */
	public void setSingleLine(boolean single) {
		editText.setSingleLine(single);
	}

	public void setStrokeColor(int color) {
		// The new colour is saved into strokeColor by updateBackground.
		updateBackground(backgroundColor, disabledBackgroundColor, strokeWidth, color, disabledStrokeColor);
	}

	/**
	 * 设置边框粗细
	 * 
	 * @param width
	 */
	public void setStrokeSize(int width) {
		updateBackground(backgroundColor, disabledBackgroundColor, width, strokeColor, disabledStrokeColor);
	}

	/**
	 * 设置文本内容
	 * 
	 * @param text
	 */
	public void setText(String text) {
		editText.setText(text);
	}

	/**
	 * 设置文字颜色
	 * 
	 * @param textColor
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		editText.setTextColor(textColor);
		unitText.setTextColor(textColor);
	}

	/**
	 * 设置文本字体大小
	 * 
	 * @param size
	 */
	public void setTextSize(int size) {
		textSize = size;
		// Edit text and unit share the same sp size so they line up.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		unitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	/**
	 * 设置输入格式
	 * 
	 * @param type
	 */
	public void setType(InputType type) {
		this.type = type;
		// Settings are added on top of earlier ones: filters and single-line settings from a
		// previous type are not undone.
		applyInputType(type);
	}

	/**
	 * 设置单位文本
	 * 
	 * @param unit
	 */
	public void setUnit(String unit) {
		unitText.setVisibility(VISIBLE);
		unitText.setText(unit);
	}

	/*** 监听区 ***/
	TextWatcher moneyWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// For example, "12.345" has its dot at index 2 and 6 − 1 − 2 = 3 decimals, so it is
			// cut to "12.34" with the cursor at the end.
			if (s.toString().contains(".")) {
				if (s.length() - 1 - s.toString().indexOf(".") > 2) {
					s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
					// setText inside onTextChanged runs this watcher again on the shortened text,
					// and that run makes no change.
					editText.setText(s);
					editText.setSelection(s.length());
				}
			}
			// A lone "." becomes "0.", with the cursor after the dot.
			if (s.toString().trim().equals(".")) {
				s = "0" + s;
				editText.setText(s);
				editText.setSelection(2);
			}

			// For example, "05" is reduced to "0", while "0.5" is kept because its second
			// character is the dot.
			if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
				if (!s.toString().substring(1, 2).equals(".")) {
					editText.setText(s.subSequence(0, 1));
					editText.setSelection(1);
					return;
				}
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	TextWatcher bankCardWatcher = new TextWatcher() {

		// Shared across calls: beforeTextChanged records the old length and space count,
		// onTextChanged gathers the new text, and afterTextChanged reformats.
		int oldLength = 0, newLength = 0;
		boolean changed = false;
		int selectionPos = 0;
		private StringBuffer textBuffer = new StringBuffer();
		int spaceCount = 0;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			newLength = s.length();
			textBuffer.append(s.toString());
			// The !changed test makes the nested call caused by setText in afterTextChanged clear
			// the flag instead, so that nested pass skips reformatting. Texts of 3 characters or
			// fewer are never reformatted.
			if (newLength != oldLength && newLength > 3 && !changed) {
				changed = true;
			} else {
				changed = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// The buffer is emptied here so onTextChanged holds only the current text.
			oldLength = s.length();
			if (textBuffer.length() > 0)
				textBuffer.delete(0, textBuffer.length());
			spaceCount = 0;
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == ' ') {
					spaceCount++;
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (changed) {
				selectionPos = editText.getSelectionEnd();
				// 去掉空格
				for (int i = 0; i < textBuffer.length();) {
					if (textBuffer.charAt(i) == ' ')
						textBuffer.deleteCharAt(i);
					else
						i++;
				}
				// 加空格
				int newSpaceCount = 0;
				for (int i = 0; i < textBuffer.length(); i++) {
					// Every index i with i % 5 == 4 gets a space. For example, "12345678" becomes
					// "1234 5678": the space goes at index 4, and the loop stops at the new length
					// of 9.
					if (i % 5 == 4) {
						textBuffer.insert(i, ' ');
						newSpaceCount++;
					}

				}
				// The cursor moves right by the number of spaces added. For example, going from 0
				// to 1 space moves it by 1. It is not moved when spaces are removed.
				if (newSpaceCount > spaceCount)
					selectionPos += newSpaceCount - spaceCount;

				String str = textBuffer.toString();
				// The cursor is clamped to 0 through the text length so setSelection gets a valid
				// position.
				if (selectionPos > str.length())
					selectionPos = str.length();
				else if (selectionPos < 0)
					selectionPos = 0;
				editText.setText(str);
				Selection.setSelection(editText.getText(), selectionPos);
				// Cleared after setText so the next real edit starts from a known state.
				changed = false;
			}
		}
	};

}
