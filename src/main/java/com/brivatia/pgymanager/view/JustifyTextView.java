/*
 * A TextView that draws its own text and stretches each wrapped line except the last to the
 * measured width, spreading the leftover space evenly between characters. onDraw walks the
 * Layout's lines and passes each full line to drawJustifiedLine. That method draws two leading
 * spaces or two ideographic spaces as an unstretched indent before spacing out the rest. The base
 * text drawing is never called, so only what onDraw paints is shown.
 */
package com.brivatia.pgymanager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class JustifyTextView extends TextView{
	public int lineY;
	public int viewWidth;

	public JustifyTextView(Context context){
		super(context);
	}

	public JustifyTextView(Context context,AttributeSet attrs){
		super(context,attrs);
	}

	@Override
	public void onLayout(boolean changed,int left,int top,int right,int bottom){
		super.onLayout(changed,left,top,right,bottom);
	}

	@Override
	public void onDraw(Canvas canvas){
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();
		viewWidth = getMeasuredWidth();
		String textString = this.getText().toString();
		lineY = 0;
		// The first baseline sits one text size below the top; each later line steps down by
		// textHeight.
		lineY += getTextSize();
		Layout layout = getLayout();
		if(layout == null)return;

		//按行间距倍数与附加值计算行高
		Paint.FontMetrics fm = paint.getFontMetrics();
		int textHeight = (int)Math.ceil(fm.descent - fm.ascent);
		// For example, ascent -40 and descent 10 give 50; with multiplier 1.2 and add 4 the step
		// is 64.
		textHeight = (int)(textHeight * layout.getSpacingMultiplier() + layout.getSpacingAdd());

		for(int i = 0;i < layout.getLineCount();i++){
			int lineStart = layout.getLineStart(i);
			int lineEnd = layout.getLineEnd(i);
			float width = Layout.getDesiredWidth(textString,lineStart,lineEnd,getPaint());
			String line = textString.substring(lineStart,lineEnd);
			// An empty line stops drawing of all remaining lines.
			if(line.equals(""))break;

			if(i < layout.getLineCount() - 1){
				if(shouldJustify(line))
					drawJustifiedLine(canvas,lineStart,line,width);
				else
					canvas.drawText(line,0,lineY,paint);
			}
			else{
				canvas.drawText(line,0,lineY,paint);
			}
			lineY += textHeight;
		}

	}
	public final boolean shouldJustify(final String _line){
		if(_line.length() == 0 || _line.charAt(_line.length() - 1) == '\n')
			return false;
		return true;
	}

	public final boolean isIndented(final int _start,final String _line){
		if(_line.length() > 3 && _line.charAt(0) == ' ' && _line.charAt(1) == ' ')
			return true;
		return false;
	}

	public final void drawJustifiedLine(Canvas canvas,int lineStart,final String line,float width){
		int blockCount = 0;
		float textWidth = 0;
		float dif = 0;
		String text = line;
		if(isIndented(lineStart,line)){
			String temp = "" + (char)0x0020 + (char)0x0020;
			canvas.drawText(temp,0,lineY,this.getPaint());
			textWidth += Layout.getDesiredWidth(temp,this.getPaint());
			text = text.substring(2);
		}
		blockCount = text.length() - 1;
		if(text.length() > 2 && text.charAt(0) == (char)0x3000 && text.charAt(1) == (char)0x3000){
			String indent = "" + (char)0x3000 + (char)0x3000;
			float indentWidth = Layout.getDesiredWidth(indent,this.getPaint());
			canvas.drawText(indent,textWidth,lineY,this.getPaint());
			textWidth += indentWidth;
			text = text.substring(2);
			blockCount -= 2;
		}
		dif = (viewWidth - width) / blockCount;
		for(int cnt = 0;cnt < text.length();cnt++){
			String temp = String.valueOf(text.charAt(cnt));
			float tempWidth = Layout.getDesiredWidth(temp,this.getPaint());
			canvas.drawText(temp,textWidth,lineY,this.getPaint());
			textWidth += tempWidth + dif;
		}
	}
}
