/*
 * A horizontal title bar that reads its caption, colors, text size and back-button settings from
 * custom XML attributes, then inflates view_caption_bar into itself. It finds its parts by
 * position. Child 0 is a RelativeLayout, whose child 0 is a FrameLayout holding an ImageButton and
 * whose child 1 is the TextView. The setters change both the stored field and the matching view
 * after construction. Click listeners go to the back-button frame only.
 */
package solmevia.comandaeletronica.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solmevia.comandaeletronica.R;

public final class ViewCaptionBar extends LinearLayout {

	private String caption;
	private int backgroundColor;
	private int textColor;
	private Drawable backButtonIcon;
	private boolean showBackIcon;
	private float textSize;
	private int backButtonWidth;
	private int backIconSize;
	private RelativeLayout captionLayout;
	private FrameLayout layoutButton;
	private TextView textView;
	private ImageButton iconView;
	private OnClickListener onClickListener;

	/**
	 * Both constructors inflate the layout through the AttributeSet one. The setters below need
	 * the views it finds.
	 */
	public ViewCaptionBar(Context context) {
		this(context, null);
	}

	public ViewCaptionBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Carrega os atributos personalizados no AttributeSet
		TypedArray atributos = context.obtainStyledAttributes(
				attrs, R.styleable.ViewCaptionBar, 0, 0
		);
		caption = atributos.getString(R.styleable.ViewCaptionBar_text);
		// With no attribute set, these colors default to 0, which is fully transparent.
		backgroundColor = atributos.getColor(R.styleable.ViewCaptionBar_backgroungColor, 0);
		textColor = atributos.getColor(R.styleable.ViewCaptionBar_textColor, 0);
		backButtonIcon = atributos.getDrawable(R.styleable.ViewCaptionBar_backButtonIcon);
		// The icon is shown only when a drawable is given and showBackButton is true.
		showBackIcon = atributos.getBoolean(R.styleable.ViewCaptionBar_showBackButton, false);
		textSize = atributos.getDimension(R.styleable.ViewCaptionBar_textSize, 0);
		// getDimension returns these dimensions in pixels; the default is 20 dp, 40 px at density
		// 2. The button width falls back to the icon size.
		float defaultIconSize = atributos.getDimension(R.styleable.ViewCaptionBar_backButtonSize,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
		float bButtonWidth = 	atributos.getDimension(R.styleable.ViewCaptionBar_backButtonWidth, defaultIconSize);
		atributos.recycle();

		setOrientation(HORIZONTAL);

		// Inflating the layout
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_caption_bar, this, true);

		// Layout principal
		captionLayout = (RelativeLayout) getChildAt(0);
		captionLayout.setBackgroundColor(backgroundColor);

		// Layout do botao voltar
		layoutButton = (FrameLayout) captionLayout.getChildAt(0);
		// Tamanho do botao em pixels
		backIconSize = (int) defaultIconSize;

		// Icone do botao voltar
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(backIconSize, backIconSize);
		lp.gravity = Gravity.CENTER;

		// The width falls back to the icon size, so it is normally above 0. With no attributes at
		// density 2, both the button width and the icon are 40 px. Only an explicit width of 0 or
		// less keeps the layout's own width.
		if (bButtonWidth > 0) {
			// Tamanho do botao em pixels
			backButtonWidth = (int) bButtonWidth;
			RelativeLayout.LayoutParams lpBackPressButton = new
					RelativeLayout.LayoutParams(backButtonWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutButton.setLayoutParams(lpBackPressButton);
		}

		// Icone do botao
		iconView = (ImageButton) layoutButton.getChildAt(0);
		iconView.setLayoutParams(lp);
		if (backButtonIcon != null && showBackIcon) {
			iconView.setVisibility(View.VISIBLE);
			// The drawable is set as the ImageButton's background, so it stretches to the icon
			// size.
			iconView.setBackgroundDrawable(backButtonIcon);
		}
		else {
			iconView.setVisibility(View.GONE);
		}

		// TextView do item
		textView = (TextView) captionLayout.getChildAt(1);
		textView.setText(caption);
		textView.setTextColor(textColor);
		// Zero keeps the layout's own size. getDimension returns pixels, so the size is set in
		// pixels.
		if (textSize > 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}

		invalidate();
	}

	/**
	 * Overridden so the color goes to the inner caption layout rather than to this LinearLayout.
	 */
	@Override
	public void setBackgroundColor(int value) {
		backgroundColor = value;
		captionLayout.setBackgroundColor(backgroundColor);
	}

	public void setText(String text) {
		caption = text;
		textView.setText(caption);
	}

	/**
	 * Unlike the constructor's pixel size, setTextSize(float) uses sp, so 20 becomes 40 px at a
	 * scale of 2.
	 */
	public void setTextSize(float size) {
		textSize = size;
		textView.setTextSize(size);
	}

	/**
	 * The size is in pixels, and the icon stays centered in its frame.
	 */
	public void setBackIconSize(int size) {
		backIconSize = size;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(backIconSize, backIconSize);
		lp.gravity = Gravity.CENTER;
		iconView.setLayoutParams(lp);
		invalidate();
	}

	/**
	 * showBackIcon comes only from XML, so when it is false this method always hides the icon.
	 */
	public void setBackButtonIcon(Drawable icon) {
		backButtonIcon = icon;
		if (backButtonIcon != null && showBackIcon) {
			iconView.setVisibility(View.VISIBLE);
			iconView.setBackgroundDrawable(backButtonIcon);
		}
		else {
			iconView.setVisibility(View.GONE);
		}
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		layoutButton.setOnClickListener(onClickListener);
	}
}
