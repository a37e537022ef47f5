/*
 * Wraps an EditText, inflated from a layout together with a clear button, inside a RelativeLayout
 * with a search-bar border background. The constructor wires the button to empty the field. It
 * also replaces the long-press action with a cut/copy/paste dialog backed by the text clipboard.
 * The setters forward to the inner EditText, mostly behind a null check. onMeasure widens the
 * EditText's right padding by the button's width on each measure pass.
 */
package com.zenlabex.android.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import us.bridanix.android.R;

public class ClearableEditText extends RelativeLayout {

	private EditText editText;
	private ImageButton clearButton;
	/**
	 * Right padding the EditText had from the layout. onMeasure adds the button width to this
	 * saved base; adding it to the already widened padding would make the padding grow on every
	 * pass.
	 */
	private int editPaddingRight;
	
	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true adds the layout's views as children of this layout, so
		// the findViewById lookups below search that inflated content.
		inflater.inflate(R.layout.clearable_edit_text, this, true);
		
		setBackgroundResource(R.drawable.search_bar_border);
		editText = (EditText)findViewById(R.id.edit_text);
		editPaddingRight = editText.getPaddingRight();

 		clearButton = (ImageButton)findViewById(R.id.button_clear);

 		// Clearing sets empty text, so watchers added through addTextChangedListener see it like
 		// any other edit.
 		clearButton.setOnClickListener(new OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				editText.setText("");
 			}
 		});
 		
		// A long press selects all text and opens a clipboard dialog. Returning true consumes the
		// event, so the EditText's own long-press handling does not run.
		editText.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				// This local shadows the field; both are the same view, because the listener is
				// set on the field's EditText.
				final EditText editText = (EditText)v;
				final ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				
				editText.requestFocus();
				editText.setSelection(0, editText.getText().length());
				
				AlertDialog.Builder dialogBuilder = new NuvoAlertDialogBuilder(v.getContext());
				
				dialogBuilder.setTitle(R.string.edit_text_copypaste_title);

				// The items array depends on whether the clipboard holds text; the handler below
				// maps positions 0, 1 and 2 to cut, copy and paste.
				int itemsId = R.array.edit_text_copypaste_empty;
				if (clipboard.hasText()) {
					itemsId = R.array.edit_text_copypaste_content;
				}
				
				dialogBuilder.setItems(itemsId, new DialogInterface.OnClickListener() {
				    
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    
						switch (which) {
						
						case 0: {
							// cut
							int selectionStart = editText.getSelectionStart();
							int selectionEnd = editText.getSelectionEnd();
							// Cut copies the selected range, which the long press set to the whole
							// text, then empties the entire field.
							String clipText = editText.getText().toString().substring(selectionStart, selectionEnd);
							clipboard.setText(clipText);
							editText.setText("");
							break;
						}
						
						case 1: {
							// copy
							int selectionStart = editText.getSelectionStart();
							int selectionEnd = editText.getSelectionEnd();
							String clipText = editText.getText().toString().substring(selectionStart, selectionEnd);
							clipboard.setText(clipText);
							break;
						}
						
						case 2: {
							// paste
							CharSequence clipText = clipboard.getText();
							// Paste replaces the field's whole content with the clipboard text
							// rather than inserting it at the cursor.
							editText.setText(clipText);	
							break;
						}
						}
					}
				});
				
				dialogBuilder.show();
				
				return true;
			}
		});
		
	}

	/**
	 * The right compound drawable is always passed as null; only left, top and bottom can be set
	 * here.
	 */
	public void setCompoundDrawablesIntrinsic(Drawable left, Drawable top, Drawable bottom) {
		if (editText != null) {
			editText.setCompoundDrawablesWithIntrinsicBounds(left, top, null, bottom);
		}
	}

	public void addTextChangedListener(TextWatcher watcher) {
		if (editText != null) {
			editText.addTextChangedListener(watcher);
		}
	}
	
	public String getHint() {
		CharSequence hint = null;
		if (editText != null) {
			hint = editText.getHint();
		}
		// A null or empty hint, or a missing EditText, yields an empty string instead of null.
		return TextUtils.isEmpty(hint) ? "" : hint.toString();
	}

	public String getText() {
		if (editText != null) {
			return editText.getText().toString();
		}
		return null;
	}
	
	// provide access to wrapped edit text
	public final EditText getWrappedEditText() {
		return editText;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Example: with a layout right padding of 8 and a button measured 40 wide, the right
		// padding is set to 48 on every pass, never 88.
		editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), editPaddingRight
				+ clearButton.getMeasuredWidth(), editText.getPaddingBottom());
		
	}
	
	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// The non-short-circuit | makes sure the inner EditText is always asked for focus even
		// when this layout takes it; the result is true if either accepted.
		return super.requestFocus(direction, previouslyFocusedRect) | editText.requestFocus();
	}
	
	public void setCompoundDrawablePadding(int pad) {
		if (editText != null) {
			editText.setCompoundDrawablePadding(pad);
		}
	}
	
	public void setEditorBackground(int id) {
		if (editText != null) {
			editText.setBackgroundResource(id);
		}
	}
	
	public void setEllipsize(TextUtils.TruncateAt ellipsis) {
		if (editText != null) {
			editText.setEllipsize(ellipsis);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (editText != null) {
			editText.setEnabled(enabled);
			// Focusability follows the enabled flag, so a disabled field cannot take focus by
			// touch or by navigation.
			editText.setFocusable(enabled);
			editText.setFocusableInTouchMode(enabled);
		}
		if (clearButton != null) {
			clearButton.setEnabled(enabled);
		}
	}

	public void setHint(String hint) {
		if (editText != null) {
			editText.setHint(hint);
		}
	}
	
	public void setImeOptions(int options) {
		if (editText != null) {
			editText.setImeOptions(options);
		}
	}

	public void setInputType(int type) {
		if (editText != null) {
			editText.setInputType(type);
		}
	}
	
	public void setKeyListener(KeyListener keyListener) {
		if (editText != null) {
			editText.setKeyListener(keyListener);
		}
	}
	
	public void setMaxLines(int maxLines) {
		if (editText != null) {
			editText.setMaxLines(maxLines);
		}
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
		if (editText != null) {
			editText.setOnEditorActionListener(listener);
		}
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		// The listener goes on the inner EditText, not on this layout, so it reports the
		// EditText's focus changes and receives the EditText as its view argument.
		editText.setOnFocusChangeListener(listener);
	}
	
	public void setSelection(int pos) {
		if (editText != null) {
			editText.setSelection(pos);
		}
	}
	
	public void setSingleLine(boolean singleLine) {
		if (editText != null) {
			editText.setSingleLine(singleLine);
		}
	}
	
	public void setText(String text) {
		// A null text is ignored; otherwise the cursor is placed after the last character, for
		// example at 5 for "hello".
		if (editText != null && text != null) {
			editText.setText(text);
			editText.setSelection(text.length());
		}
	}
	
	public void setTransformationMethod(TransformationMethod method) {
		if (editText != null) {
			editText.setTransformationMethod(method);
		}
	}
	
}
