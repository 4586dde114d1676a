/*
 * Dialog shell built from three Component slots, header, content and footer, each inflated into
 * its own frame of a shared layout. The constructor inflates each component's layout and calls
 * initView on all three, then calls postInitView on all three. Builder.create then calls setDialog
 * on each, so every component learns its dialog in that order. For slots left unset, Builder picks
 * defaults from its title, message, list items, logo flag and button settings. Positive buttons
 * default to red and negative ones to white.
 */
package com.elvovia.sodacard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elvovia.sodacard.interfaces.Component;
import com.elvovia.ui.ButtonFooter;
import com.elvovia.ui.ButtonProperties;
import com.elvovia.ui.ListContent;
import com.elvovia.ui.MessageContent;
import com.elvovia.ui.StringAdapter;
import com.soda.mobile.android.R;

import java.util.Arrays;

public class BaseDialog extends Dialog {

	protected Context context;

	protected Component header;
	protected Component content;
	protected Component footer;

	/**
	 * All three components must be non-null because postInitView is called on each; Builder.create
	 * always supplies them.
	 */
	protected BaseDialog(Context context, boolean cancelable, Component header, Component content,
			Component footer) {

		super(context, R.style.Theme_Dialog);
		setContentView(R.layout.dialog_base_v2);

		// Stretches the dialog window to the full screen width.
		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(wmlp);

		this.context = context;
		this.header = header;
		this.content = content;
		this.footer = footer;

		setCancelable(cancelable);
		// A cancelable dialog is also dismissed by a tap on its outer layout, not only by the back
		// key.
		if (cancelable) {
			View dialogBaseLayout = findViewById(R.id.dialog_base_layout);
			if (dialogBaseLayout != null) {
				dialogBaseLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}
		}

		initComponent(R.id.layout_dialog_header, header);
		initComponent(R.id.layout_dialog_content, content);
		initComponent(R.id.layout_dialog_footer, footer);

		header.postInitView(this);
		content.postInitView(this);
		footer.postInitView(this);
	}

	/**
	 * A null component, or one whose layout is 0, leaves its frame INVISIBLE rather than GONE, so
	 * the frame still takes up space.
	 */
	private void initComponent(int id, Component component) {

		FrameLayout layout = (FrameLayout) findViewById(id);
		if (component != null && component.getLayout() != 0) {
			// The view is inflated without a parent and attached to the frame before initView sees
			// it.
			View view = View.inflate(context, component.getLayout(), null);
			layout.addView(view);
			layout.setVisibility(View.VISIBLE);

			// order dependent
			component.initView(view);
		} else {
			layout.setVisibility(View.INVISIBLE);
		}
	}

	public Component getHeader() {
		return header;
	}

	public Component getContent() {
		return content;
	}

	public Component getFooter() {
		return footer;
	}

	/**
	 * Plain footer layout with no behaviour, used when no button is configured.
	 */
	public static class DefaultFooter implements Component {

		@Override
		public int getLayout() {
			return R.layout.dialog_footer;
		}

		@Override
		public void initView(View view) {

		}

		@Override
		public void setDialog(BaseDialog dialog) {

		}

		@Override
		public void postInitView(BaseDialog dialog) {

		}
	}

	private static class LogoHeader implements Component {

		private String title;

		public LogoHeader(String title) {
			this.title = title;
		}

		@Override
		public void initView(View view) {

			TextView textTitle = (TextView) view.findViewById(R.id.text_title);
			View divider = view.findViewById(R.id.divider);
			// A null or empty title hides both the title text and the divider.
			if (TextUtils.isEmpty(title)) {
				textTitle.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			} else {
				textTitle.setVisibility(View.VISIBLE);
				textTitle.setText(title);
				divider.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getLayout() {
			return R.layout.dialog_header_with_logo;
		}

		@Override
		public void setDialog(BaseDialog dialog) {

		}

		@Override
		public void postInitView(BaseDialog dialog) {

		}
	}

	/**
	 * Shows a header layout without touching its views; the one-argument constructor supplies a
	 * different layout.
	 */
	private static class DefaultHeader implements Component {

		private int layout;

		public DefaultHeader() {
			this.layout = R.layout.dialog_header;
		}

		public DefaultHeader(int layout) {
			this.layout = layout;
		}

		@Override
		public int getLayout() {
			return layout;
		}

		@Override
		public void initView(View view) {

		}

		@Override
		public void setDialog(BaseDialog dialog) {

		}

		@Override
		public void postInitView(BaseDialog dialog) {

		}
	}

	/**
	 * Only collects settings; nothing is built until create. Dialogs are cancelable unless
	 * setCancelable(false) is called.
	 */
	public static class Builder {

		protected Context context;

		protected Component header;
		protected Component content;
		protected Component footer;

		protected String title;
		protected String message;

		protected ListAdapter adapter;
		protected ListContent.OnItemClickListener<?> listener;

		protected boolean showLogo;
		protected boolean cancelable;

		protected ButtonProperties positiveButtonProperties;
		protected ButtonProperties negativeButtonProperties;

		public Builder(Context context) {
			this.context = context;
			this.cancelable = true;
		}

		public Builder setHeader(Component header) {
			this.header = header;
			return this;
		}

		public Builder setContent(Component content) {
			this.content = content;
			return this;
		}

		public Builder setFooter(Component footer) {
			this.footer = footer;
			return this;
		}

		public String getMessage() {
			return message;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int id) {
			this.message = context.getString(id);
			return this;
		}

		public boolean isShowLogo() {
			return showLogo;
		}

		public Builder setShowLogo(boolean showLogo) {
			this.showLogo = showLogo;
			return this;
		}

		public String getTitle() {
			return title;
		}

		public Builder setTitle(int id) {
			this.title = context.getString(id);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public ListAdapter getAdapter() {
			return adapter;
		}

		/**
		 * Wraps the array in a StringAdapter, which makes this the same as passing an adapter.
		 */
		public Builder setItems(String items[], ListContent.OnItemClickListener<?> listener) {
			StringAdapter adapter = new StringAdapter(context);
			adapter.set(Arrays.asList(items));
			return setItems(adapter, listener);
		}

		public Builder setItems(ListAdapter adapter, ListContent.OnItemClickListener<?> listener) {
			this.adapter = adapter;
			this.listener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(int id, ButtonProperties.OnClickListener onClickListener) {
			return setPositiveButton(id, ButtonProperties.Style.RED, onClickListener);
		}

		public Builder setPositiveButton(int id, ButtonProperties.Style style, ButtonProperties.OnClickListener onClickListener) {
			return setPositiveButton(context.getString(id), style, onClickListener);
		}

		public Builder setPositiveButton(String text, ButtonProperties.OnClickListener onClickListener) {
			return setPositiveButton(text, ButtonProperties.Style.RED, onClickListener);
		}

		public Builder setPositiveButton(String text, ButtonProperties.Style style,
				ButtonProperties.OnClickListener onClickListener) {

			positiveButtonProperties = new ButtonProperties();
			positiveButtonProperties.setText(text);
			positiveButtonProperties.setStyle(style);
			positiveButtonProperties.setOnClickListener(onClickListener);

			return this;
		}

		public Builder setNegativeButton(int id, ButtonProperties.OnClickListener onClickListener) {
			return setNegativeButton(id, ButtonProperties.Style.WHITE, onClickListener);
		}

		public Builder setNegativeButton(int id, ButtonProperties.Style style, ButtonProperties.OnClickListener onClickListener) {
			return setNegativeButton(context.getString(id), style, onClickListener);
		}

		public Builder setNegativeButton(String text, ButtonProperties.OnClickListener onClickListener) {
			return setNegativeButton(text, ButtonProperties.Style.WHITE, onClickListener);
		}

		public Builder setNegativeButton(String text, ButtonProperties.Style style,
				ButtonProperties.OnClickListener onClickListener) {

			negativeButtonProperties = new ButtonProperties();
			negativeButtonProperties.setText(text);
			negativeButtonProperties.setStyle(style);
			negativeButtonProperties.setOnClickListener(onClickListener);

			return this;
		}

		/**
		 * Explicitly set components win over every other setting. For example, setHeader makes
		 * showLogo irrelevant for the header, though title still shapes the default content.
		 */
		public Dialog create() {

			if (header == null) {
				if (showLogo) {
					header = new LogoHeader(title);
				} else {
					header = new DefaultHeader();
				}
			}

			if (content == null) {
				if (adapter == null) {
					// When the logo header already shows the title, or there is no title, the
					// message content gets an empty title. Example: title "Hi" with message "Done"
					// and no logo gives a DefaultHeader and content titled "Hi". With showLogo,
					// the header shows "Hi" and the content title is "".
					content = new MessageContent(showLogo || title == null ? "" : title, message);
				} else {
					// A set adapter takes priority, and the message is then ignored. The
					// listener's wildcard type is cast to Object here without a check.
					content = new ListContent<Object>(adapter, (ListContent.OnItemClickListener<Object>) listener);
				}
			}

			if (footer == null) {
				// With no buttons the plain footer is used; otherwise only the buttons that were
				// set are placed, under DialogInterface's positive and negative keys.
				if (positiveButtonProperties == null && negativeButtonProperties == null) {
					footer = new DefaultFooter();
				} else {
					ButtonFooter buttonFooter = new ButtonFooter();
					if (positiveButtonProperties != null) {
						buttonFooter.setButtonProperties(DialogInterface.BUTTON_POSITIVE, positiveButtonProperties);
					}
					if (negativeButtonProperties != null) {
						buttonFooter.setButtonProperties(DialogInterface.BUTTON_NEGATIVE, negativeButtonProperties);
					}

					footer = buttonFooter;
				}
			}

			// setDialog runs only after construction, so components cannot rely on it during
			// initView or postInitView.
			BaseDialog baseDialog = new BaseDialog(context, cancelable, header, content, footer);

			if (header != null)
				header.setDialog(baseDialog);
			if (content != null)
				content.setDialog(baseDialog);
			if (footer != null)
				footer.setDialog(baseDialog);

			return baseDialog;
		}
	}
}
