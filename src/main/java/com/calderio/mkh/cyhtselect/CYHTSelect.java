/*
 * A horizontal form field shows a chosen value between optional left and right icons. Tapping it
 * opens a bottom-anchored dialog with a header (hint and done button) above a row of wheel
 * pickers. setContent fills one wheel, whose selection callback writes into the shared result
 * array. The done button copies result, or the item at the stored index when nothing was picked,
 * into the value text, passes result to the FinishListener and dismisses the dialog. On dismissal
 * a toast with errorHint appears when the text is empty and empty values are not allowed.
 */
package com.calderio.mkh.cyhtselect;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calderio.mkh.common.WheelView;

import java.util.List;

public class CYHTSelect extends LinearLayout
{
	private Context context;
	private ImageView leftIcon;//左侧图标
	private TextView valueText;//值文字
	private ImageView rightIcon;//右侧图标
	private Dialog dialog;//dialog
	/**
	 * Applied on every showDialog call; gravity BOTTOM pins the content to the lower edge of the
	 * window.
	 */
	private FrameLayout.LayoutParams dialogParams;
	private LinearLayout dialogContent;
	private TextView hintView,doneView;//hint和完成
	private LinearLayout.LayoutParams leftIconParams,rightIconParams;//左右图标的布局
	private LinearLayout.LayoutParams valueTextParams;//值文字的布局
	/**
	 * Pixel width of the default display, read once in the constructor and used by setContent to
	 * size the wheels.
	 */
	private int screenWidth;
	
	private LinearLayout wheelContainer;//滚轮的容器
	private List<String> items;//滚轮列表一
	/**
	 * Indexed by the first-level position, so secondItems.get(firstIndex) lists the second-level
	 * choices; thirdItems and fourthItems each nest one level deeper.
	 */
	private List<List<String>> secondItems;//滚轮列表二
	private List<List<List<String>>> thirdItems;//滚轮列表三
	private List<List<List<List<String>>>> fourthItems;//滚轮列表四

	/**
	 * Read by the done button only when result[0] is still empty, to pick a default item at each
	 * level.
	 */
	private int firstIndex=0;//选择项下标一
	private int secondIndex=0;//选择项下标二
	private int thirdIndex=0;//选择项下标三
	private int fourthIndex=0;//选择项下标四
	/**
	 * One slot per wheel level, filled by the wheel callback or the done button and handed as is
	 * to the FinishListener.
	 */
	private String[] result;//最终的返回值
	
	
	/**
	 * Checked by dismissListener; when false, dismissing with empty text shows errorHint.
	 */
	private boolean allowEmpty=false;//是否允许为空
	private String errorHint="请选择";//错误提示消息
	private SelectMode mode=SelectMode.SINGLE;//选择的模式
	/**
	 * Pixels subtracted from the screen width before halving it to get each wheel's width in
	 * setContent.
	 */
	private int wheelMargin=140;//滚轮的间距
	private FinishListener finishListener;//完成监听
	
	private int strokeFillColor=0xffffffff;//描边填充颜色
	private int strokeFillDisabledColor=0xffd2d2d2;//不可用时的描边填充颜色
	private int textSizeSp=16;//文字的大小
	private int textColor=0xff434343;//文字的颜色
	/**
	 * Kept in dp; updateStyle converts a copy to pixels for the drawable, so this field keeps the
	 * dp value.
	 */
	private int strokeWidth=1;//描边的宽度
	private int strokeColor=0xffececec;//描边的颜色
	private int strokeDisabledColor=0xffc2c2c2;//不可用时描边的颜色
	private int cornerRadius=3;//圆角
	
	private int iconMargin=9;//图标的外边距
	private int leftIconWidth=20;//左侧图标的宽
	private int rightIconWidth=25;//右侧图标的宽
	
	/**
	 * Placed between the level values in the text shown for the multi-level modes.
	 */
	private String separator="-";//分隔符
	

	public CYHTSelect(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context=context;
		// dp(50) on a density of 2.0 gives a 100 px minimum height.
		this.setMinimumHeight(dp(50));
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);

		
		leftIcon=new ImageView(context);
		// Width comes from leftIconWidth and height from rightIconWidth, giving 20 by 25 dp.
		leftIconParams=new LayoutParams(dp(leftIconWidth), dp(rightIconWidth));
		leftIcon.setVisibility(GONE);
		this.addView(leftIcon, leftIconParams);
		
		valueText=new TextView(context);
		// Zero width with weight 1 gives the text all space the icons leave; long values are cut
		// with an ellipsis at the end.
		valueTextParams=new LayoutParams(0, LayoutParams.WRAP_CONTENT,1);
		valueText.setSingleLine(true);
		valueText.setEllipsize(TextUtils.TruncateAt.END);
		this.addView(valueText, valueTextParams);
		
		rightIcon=new ImageView(context);
		rightIconParams=new LayoutParams(dp(rightIconWidth), dp(rightIconWidth));
		rightIcon.setVisibility(GONE);
		this.addView(rightIcon, rightIconParams);
		
		
		// Layout previews skip the dialog, so hintView, wheelContainer and dialog stay null there.
		if(!isInEditMode())
		{//初始化dialog
			dialog=new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window=dialog.getWindow();
			// Removing the decor padding and using MATCH_PARENT width lets the panel span the full
			// screen width, sliding up with the input-method animation.
			window.getDecorView().setPadding(0, 0, 0, 0);
			window.setWindowAnimations(android.R.style.Animation_InputMethod);
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Touches outside the panel do not close it.
			dialog.setCanceledOnTouchOutside(false);
			dialogContent=new LinearLayout(context);
			dialogParams=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			dialogParams.gravity = Gravity.BOTTOM;
			dialogContent.setOrientation(LinearLayout.VERTICAL);
			{//dialog头部
				RelativeLayout headContent=new RelativeLayout(context);
				LinearLayout.LayoutParams headParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				headContent.setBackgroundColor(0xffF7F7F7);
				headContent.setPadding(dp(7), dp(7), dp(7), dp(7));
				dialogContent.addView(headContent, headParams);

				hintView=new TextView(context);
				RelativeLayout.LayoutParams hintParams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				hintParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				hintView.setTextColor(0xffBBBBBB);
				headContent.addView(hintView, hintParams);
				
				doneView=new TextView(context);
				RelativeLayout.LayoutParams doneParams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				doneParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				doneParams.addRule(RelativeLayout.CENTER_VERTICAL);
				doneView.setTextColor(0xff000000);
				doneView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				doneView.setText("完成");
				headContent.addView(doneView, doneParams);
			}
			
			{//滚轮视图
				wheelContainer=new LinearLayout(context);
				// Fixed 197 dp height, with 15 dp padding on top and 7 dp below.
				LinearLayout.LayoutParams wheelParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(197));
				wheelContainer.setBackgroundColor(0xffd2d5da);
				wheelContainer.setPadding(0, dp(15), 0, dp(7));
				wheelContainer.setGravity(Gravity.CENTER_HORIZONTAL);
				wheelContainer.setOrientation(LinearLayout.HORIZONTAL);
				dialogContent.addView(wheelContainer, wheelParams);
			}
			
			
			{
				DisplayMetrics displayMetrics = new DisplayMetrics();  
			    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
			    wm.getDefaultDisplay().getMetrics(displayMetrics);
				screenWidth=displayMetrics.widthPixels;
			}
			
			
			// Tap opens the dialog, done commits the choice, and dismissal runs the empty check.
			this.setOnClickListener(clickListener);
			doneView.setOnClickListener(confirmListener);
			dialog.setOnDismissListener(dismissListener);
		}
		
		
		
		// These write to valueText, so they come after it is created.
		this.setTextSize(textSizeSp);
		this.setTextColor(textColor);
	}
	private int dp(float d)
	{
		// Rounds to the nearest pixel: density 1.5 and d 9 give 13.5 + 0.5 = 14.
		return (int) (context.getResources().getDisplayMetrics().density * d + 0.5f);
	}
	@SuppressWarnings("deprecation")
	private StateListDrawable createStateDrawable(Drawable drawable, Drawable disabledDrawable)
	{
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_enabled }, drawable);

		// An empty state set matches every state, so it must be added after the enabled entry; a
		// disabled view falls through to disabledDrawable.
		bg.addState(new int[] {}, disabledDrawable);
		return bg;
	}

	private void showDialog()
	{
		if(dialog!=null)
		{
			dialog.show();
			// The same dialog and content view are reused on each open; the content is set after
			// show.
			dialog.setContentView(dialogContent, dialogParams);
		}
	}
	public void dismissDialog()
	{
		if(dialog!=null)
		{
			dialog.dismiss();
		}
	}
	/**更新样式*/
	public void updateStyle(int strokeFillColor,int strokeFillDisabledColor,int strokeWidth,int strokeColor,int strokeDisabledColor) 
	{
		// Stored so setRadius, setStrokeColor and setStrokeSize can rebuild the background with
		// one value changed.
		this.strokeFillColor=strokeFillColor;
		this.strokeFillDisabledColor=strokeFillDisabledColor;
		this.strokeWidth=strokeWidth;
		this.strokeColor=strokeColor;
		this.strokeDisabledColor=strokeDisabledColor;
		
		// Only these local copies are converted to pixels; the fields keep their dp values.
		int radius=this.dp(this.cornerRadius);
		strokeWidth=this.dp(strokeWidth);
		
		GradientDrawable enabledGD = new GradientDrawable();
		enabledGD.setCornerRadius(radius);
		enabledGD.setColor(strokeFillColor);
		enabledGD.setStroke(strokeWidth, strokeColor);
		
		GradientDrawable disabledGD = new GradientDrawable();
		disabledGD.setCornerRadius(radius);
		disabledGD.setColor(strokeFillDisabledColor);
		disabledGD.setStroke(strokeWidth, strokeDisabledColor);
		// The view's enabled state picks the normal or disabled drawable.
		this.setBackgroundDrawable(this.createStateDrawable(enabledGD, disabledGD));
	}
	
	/**获取文字*/
	public String getText()
	{
		return valueText.getText().toString();
	}
	/**设置内容*/
	public void setContent(List<String> list)
	{
		// A null list is ignored and the earlier content stays.
		if(list!=null)
		{
			// One empty slot, so done falls back to items.get(firstIndex) until the wheel reports
			// a selection.
			this.result=new String[1];
			this.mode=SelectMode.SINGLE;
			this.items=list;
			// New content replaces the wheels of an earlier call.
			this.wheelContainer.removeAllViews();
			
			WheelView wheelView=new WheelView(context);
			// The spacer has no items and takes the first slot, pushing the real wheel to the
			// right.
			WheelView spacerView=new WheelView(context);
			
			// With screenWidth 1080 and wheelMargin 140, each wheel is (1080 - 140) / 2 = 470 px,
			// centred in the container.
			int width=(screenWidth-wheelMargin)/2;
			// Caps each wheel at half the screen; this only binds when wheelMargin is negative.
			width=width>screenWidth/2?screenWidth/2:width;
			LinearLayout.LayoutParams wheelLayoutParams=new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
			this.wheelContainer.addView(spacerView, wheelLayoutParams);
			
			// Added before setItems, which sizes the wheel from its layout params.
			this.wheelContainer.addView(wheelView, wheelLayoutParams);
			wheelView.setItems(list);
			wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener(){
				@Override
				public void onSelected(int selectedIndex, String item)
				{
					// Overwrites slot 0 on every selection; done then shows this value unchanged.
					result[0]=item;
				}
			});
		}
	}	
	
	/**设置是否允许为空*/
	public void setEmpty(boolean empty)
	{
		this.allowEmpty=empty;
	}
	
	
	
	DialogInterface.OnDismissListener dismissListener=new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			// Toast shows only when empty values are not allowed and the text is empty; it runs on
			// every dismissal, including after done.
			if(!(allowEmpty||!TextUtils.isEmpty(valueText.getText().toString())))
			{
				Toast.makeText(context, errorHint, Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**设置错误提示的消息*/
	public void setErrorHint(String hint)
	{
		this.errorHint=hint;
	}
	
	/**设置hint和标题*/
	public void setHint(String hint){
		this.valueText.setHint(hint);
		this.hintView.setText(hint);
		// errorHint defaults to a non-empty message, so the hint replaces it only after
		// setErrorHint was given null or an empty string.
		if(TextUtils.isEmpty(this.errorHint))this.errorHint=hint;
	}
	/**设置左侧图标*/
	public void setLeftIcon(int resId)
	{
		leftIcon.setVisibility(VISIBLE);
		leftIcon.setImageResource(resId);
		// The gap sits on the icon's side, so the text's own margin is cleared.
		leftIconParams.rightMargin=dp(iconMargin);
		valueTextParams.leftMargin=0;
	}
	/**设置左侧图标的显示状态*/
	public void setLeftIconState(boolean visible)
	{
		if(visible)
		{
			leftIcon.setVisibility(VISIBLE);
		}else 
		{
			leftIcon.setVisibility(GONE);
		}
	}
	
	View.OnClickListener clickListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog();
		}
	};
	View.OnClickListener confirmListener=new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (mode)
			{
			case SINGLE:
				if( items!=null)
				{
					// An empty slot means the wheel never reported a selection, so the item at the
					// stored index is used.
					if(TextUtils.isEmpty(result[0]))
					{result[0]=items.get(firstIndex);}
					valueText.setText(result[0]);
				}
				break;
			case DOUBLE:
				if( items!=null&&secondItems!=null)
				{
					
					if(TextUtils.isEmpty(result[0]))
					{
						result[0]=items.get(firstIndex);
						result[1]=secondItems.get(firstIndex).get(secondIndex);
					}
					// Values "A" and "B" with separator "-" show as "A-B".
					valueText.setText(result[0]+separator+result[1]);
				}
				break;
			case THREE:
				if( items!=null&&secondItems!=null&&thirdItems!=null)
				{
					
					if(TextUtils.isEmpty(result[0]))
					{
						result[0]=items.get(firstIndex);
						result[1]=secondItems.get(firstIndex).get(secondIndex);
						result[2]=thirdItems.get(firstIndex).get(secondIndex).get(thirdIndex);
					}
					valueText.setText(result[0]+separator+result[1]+separator+result[2]);
				}
			case FOUR:
				if( items!=null&&secondItems!=null&&thirdItems!=null&&fourthItems!=null)
				{
					
					if(TextUtils.isEmpty(result[0]))
					{
						result[0]=items.get(firstIndex);
						result[1]=secondItems.get(firstIndex).get(secondIndex);
						result[2]=thirdItems.get(firstIndex).get(secondIndex).get(thirdIndex);
						result[3]=fourthItems.get(firstIndex).get(secondIndex).get(thirdIndex).get(fourthIndex);
					}
					valueText.setText(result[0]+separator+result[1]+separator+result[2]+separator+result[3]);
				}
			default:
				break;
			}
			// The listener receives the same array the dialog fills, before dismissal runs the
			// empty check.
			if(finishListener!=null)finishListener.onFinish(result);
			dismissDialog();
		}
		
	};
	public interface FinishListener
	{
		void onFinish(String[] result);
	}
	/**动作完成监听*/
	public void setOnFinishListener(FinishListener finishListener)
	{
		this.finishListener=finishListener;
	}
	/**设置圆角*/
	public void setRadius(int radius)
	{
		// The background is rebuilt at once with the new radius and the stored stroke settings.
		this.cornerRadius=radius;
		this.updateStyle(this.strokeFillColor, this.strokeFillDisabledColor, this.strokeWidth, this.strokeColor, this.strokeDisabledColor);
	}
	/**设置右侧图标*/
	public void setRightIcon(int resId)
	{
		rightIcon.setVisibility(VISIBLE);
		rightIcon.setImageResource(resId);
		rightIconParams.leftMargin=dp(iconMargin);
		valueTextParams.rightMargin=0;
	}
	
	/**设置右侧图标的显示状态*/
	public void setRightIconState(boolean visible)
	{
		if(visible)
		{
			rightIcon.setVisibility(VISIBLE);
		}else 
		{
			rightIcon.setVisibility(GONE);
		}
	}
	/**设置分隔符*/
	public void setSeparator(String separator)
	{
		// Null is ignored; an empty string joins values with nothing between them.
		if(separator!=null) this.separator=separator;
	}
	
	/**设置描边颜色*/
	public void setStrokeColor(int color)
	{
		this.updateStyle(this.strokeFillColor, this.strokeFillDisabledColor, this.strokeWidth, color, this.strokeDisabledColor);
	}
	/**设置描边线的大小*/
	public void setStrokeSize(int size)
	{
		// Size is in dp and is converted to pixels in updateStyle.
		this.updateStyle(this.strokeFillColor, this.strokeFillDisabledColor, size, this.strokeColor, this.strokeDisabledColor);
	}

	/**设置文字*/
	public void setText(String text)
	{
		this.valueText.setText(text);
	}
	
	/**设置文字颜色*/
	public void setTextColor(int color)
	{
		this.textColor=color;
		this.valueText.setTextColor(color);
	}

	/**设置文字大小*/
	public void setTextSize(int sp)
	{
		this.textSizeSp=sp;
		this.valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
	}
	/**
	 * Each mode matches a number of wheel levels and result slots, from one to four.
	 */
	private enum SelectMode
	{
		SINGLE,DOUBLE,THREE,FOUR
	}

}
