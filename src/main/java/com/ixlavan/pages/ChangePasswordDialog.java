/*
 * Runs a four-digit passcode change as three rows of single-character fields: current, new and
 * confirm. A keypad button stores its digit in a String field for the focused view and shows only
 * an asterisk there. That text change fires CustomTextWatcher, which moves focus to the next
 * field, so focus acts as the cursor every keypad handler reads. Setting the fourth current digit
 * checks the joined digits against the passcode held by MyApplication before focus passes to the
 * new row. Setting the fourth confirm digit compares new and confirm codes and, if they are equal,
 * saves the code and closes the dialog.
 */
package com.ixlavan.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Everything is wired in the constructor (layout, view lookups, watchers and keypad listeners), so
 * every field below is bound before the dialog is first shown and onStart runs.
 */
public class ChangePasswordDialog extends Dialog {
	/**
	 * Real digits of the current row, one per field. The matching TextViews only ever hold "*" or
	 * "", so these strings are the only place the typed code exists. onStart sets them to empty
	 * strings before any input.
	 */
	String firstInput;
	String secondInput;
	String thirdInput;
	String fourthInput;
	/**
	 * Digits of the new row, joined in the confirm4 branch of the watcher and saved when they
	 * equal the confirm row.
	 */
	String newFirstInput;
	String newSecondInput;
	String newThirdInput;
	String newFourthInput;
	/**
	 * Digits of the confirm row, joined and compared as one string against the joined new row.
	 */
	String confirmFirstInput;
	String confirmSecondInput;
	String confirmThirdInput;
	String confirmFourthInput;
	/**
	 * Kept for the vibrator service, animation loading and toasts, which all run later from
	 * callbacks.
	 */
	Context context;
	/**
	 * Application object that holds the passcode; the watcher reads it with getString and writes
	 * it with putString under the key "passcode".
	 */
	MyApplication myApp;
	/**
	 * Row layouts, used only as targets of the shake animation after a failed check.
	 */
	LinearLayout currentPasswordContainer;
	LinearLayout newPasswordContainer;
	LinearLayout confirmPasswordContainer;
	/**
	 * Keypad buttons. Each digit button has its own listener, which writes into whichever field
	 * has focus.
	 */
	Button one;
	Button two;
	Button three;
	Button four;
	Button five;
	Button six;
	Button seven;
	Button eight;
	Button nine;
	Button zero;
	ImageButton back;
	Button clear;
	/**
	 * Display fields of the current row in order; their ids editText1 to editText4 are the case
	 * labels in every switch below.
	 */
	TextView first;
	TextView second;
	TextView third;
	TextView fourth;
	TextView newFirst;
	TextView newSecond;
	TextView newThird;
	TextView newFourth;
	TextView confirmFirst;
	TextView confirmSecond;
	TextView confirmThird;
	TextView confirmFourth;

	public ChangePasswordDialog(Context context) {
		super(context, R.style.AppTheme);
		// Window features must be requested before setContentView; requesting one after content is
		// added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The layout is chosen once, from the orientation at construction time. Both layouts must
		// define every id looked up below, because findViewById returns null for a missing id.
		Configuration config = context.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.set_password);
		} else {
			setContentView(R.layout.set_password_land);
		}

		this.context = context;
		// Blocks cancelling by a touch outside the dialog. The back key still closes it, because
		// onBackPressed is overridden below and calls dismiss directly.
		setCancelable(false);
		// The cast requires the application class to be MyApplication; otherwise construction
		// fails with ClassCastException.
		myApp = (MyApplication) context.getApplicationContext();

		currentPasswordContainer = (LinearLayout) findViewById(R.id.currentPassword);
		newPasswordContainer = (LinearLayout) findViewById(R.id.newPassword);
		confirmPasswordContainer = (LinearLayout) findViewById(R.id.confirmPassword);
		one = (Button) findViewById(R.id.one);
		two = (Button) findViewById(R.id.two);
		three = (Button) findViewById(R.id.three);
		four = (Button) findViewById(R.id.four);
		five = (Button) findViewById(R.id.five);
		six = (Button) findViewById(R.id.six);
		seven = (Button) findViewById(R.id.seven);
		eight = (Button) findViewById(R.id.eight);
		nine = (Button) findViewById(R.id.nine);
		zero = (Button) findViewById(R.id.zero);
		back = (ImageButton) findViewById(R.id.back);
		clear = (Button) findViewById(R.id.clear);
		first = (TextView) findViewById(R.id.editText1);
		second = (TextView) findViewById(R.id.editText2);
		third = (TextView) findViewById(R.id.editText3);
		fourth = (TextView) findViewById(R.id.editText4);
		newFirst = (TextView) findViewById(R.id.new1);
		newSecond = (TextView) findViewById(R.id.new2);
		newThird = (TextView) findViewById(R.id.new3);
		newFourth = (TextView) findViewById(R.id.new4);
		confirmFirst = (TextView) findViewById(R.id.confirm1);
		confirmSecond = (TextView) findViewById(R.id.confirm2);
		confirmThird = (TextView) findViewById(R.id.confirm3);
		confirmFourth = (TextView) findViewById(R.id.confirm4);

		// Each watcher remembers its own view, so one class serves all twelve fields. Text set by
		// the keypad, by backspace and by the clear helpers all passes through these watchers and
		// moves focus.
		first.addTextChangedListener(new CustomTextWatcher(first));
		second.addTextChangedListener(new CustomTextWatcher(second));
		third.addTextChangedListener(new CustomTextWatcher(third));
		fourth.addTextChangedListener(new CustomTextWatcher(fourth));
		newFirst.addTextChangedListener(new CustomTextWatcher(newFirst));
		newSecond.addTextChangedListener(new CustomTextWatcher(newSecond));
		newThird.addTextChangedListener(new CustomTextWatcher(newThird));
		newFourth.addTextChangedListener(new CustomTextWatcher(newFourth));
		confirmFirst.addTextChangedListener(new CustomTextWatcher(confirmFirst));
		confirmSecond.addTextChangedListener(new CustomTextWatcher(confirmSecond));
		confirmThird.addTextChangedListener(new CustomTextWatcher(confirmThird));
		confirmFourth.addTextChangedListener(new CustomTextWatcher(confirmFourth));

		// Focus starts on the first current digit; onStart also ends with focus there after
		// resetting every row.
		first.requestFocus();

		// -------------------------------------------------------------------
		// Keypad: store the digit for the focused field and mask it
		// -------------------------------------------------------------------

		one.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The focused view's id picks which stored digit and display field to fill. For
				// example, with focus on editText2 this button stores the string resource in
				// secondInput and sets second to "*", and that field's watcher moves focus to
				// editText3. Pressing again on a filled field only overwrites its digit. Any other
				// focused id falls to default and nothing changes.
				int activeTextView = getCurrentFocus().getId();
				switch (activeTextView) {
				case (R.id.editText1):
					firstInput = getContext().getString(R.string._1);
					first.setText("*");
					break;
				case (R.id.editText2):
					secondInput = getContext().getString(R.string._1);
					second.setText("*");
					break;
				case (R.id.editText3):
					thirdInput = getContext().getString(R.string._1);
					third.setText("*");
					break;
				case (R.id.editText4):
					fourthInput = getContext().getString(R.string._1);
					fourth.setText("*");
					break;
				case (R.id.new1):
					newFirstInput = getContext().getString(R.string._1);
					newFirst.setText("*");
					break;
				case (R.id.new2):
					newSecondInput = getContext().getString(R.string._1);
					newSecond.setText("*");
					break;
				case (R.id.new3):
					newThirdInput = getContext().getString(R.string._1);
					newThird.setText("*");
					break;
				case (R.id.new4):
					newFourthInput = getContext().getString(R.string._1);
					newFourth.setText("*");
					break;
				case (R.id.confirm1):
					confirmFirstInput = getContext().getString(R.string._1);
					confirmFirst.setText("*");
					break;
				case (R.id.confirm2):
					confirmSecondInput = getContext().getString(R.string._1);
					confirmSecond.setText("*");
					break;
				case (R.id.confirm3):
					confirmThirdInput = getContext().getString(R.string._1);
					confirmThird.setText("*");
					break;
				case (R.id.confirm4):
					confirmFourthInput = getContext().getString(R.string._1);
					confirmFourth.setText("*");
					break;
				default:
					break;
				}
			}
		});

		two.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same routing as the button above; the stored digit again comes from a string
				// resource.
				int activeTextView = getCurrentFocus().getId();
				switch (activeTextView) {
				case (R.id.editText1):
					firstInput = getContext().getString(R.string._2);
					first.setText("*");
					break;
				case (R.id.editText2):
					secondInput = getContext().getString(R.string._2);
					second.setText("*");
					break;
				case (R.id.editText3):
					thirdInput = getContext().getString(R.string._2);
					third.setText("*");
					break;
				case (R.id.editText4):
					fourthInput = getContext().getString(R.string._2);
					fourth.setText("*");
					break;
				case (R.id.new1):
					newFirstInput = getContext().getString(R.string._2);
					newFirst.setText("*");
					break;
				case (R.id.new2):
					newSecondInput = getContext().getString(R.string._2);
					newSecond.setText("*");
					break;
				case (R.id.new3):
					newThirdInput = getContext().getString(R.string._2);
					newThird.setText("*");
					break;
				case (R.id.new4):
					newFourthInput = getContext().getString(R.string._2);
					newFourth.setText("*");
					break;
				case (R.id.confirm1):
					confirmFirstInput = getContext().getString(R.string._2);
					confirmFirst.setText("*");
					break;
				case (R.id.confirm2):
					confirmSecondInput = getContext().getString(R.string._2);
					confirmSecond.setText("*");
					break;
				case (R.id.confirm3):
					confirmThirdInput = getContext().getString(R.string._2);
					confirmThird.setText("*");
					break;
				case (R.id.confirm4):
					confirmFourthInput = getContext().getString(R.string._2);
					confirmFourth.setText("*");
					break;
				default:
					break;
				}
			}
		});

		three.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same routing; this is the last key whose digit is read from a string resource.
				int activeTextView = getCurrentFocus().getId();
				switch (activeTextView) {
				case (R.id.editText1):
					firstInput = getContext().getString(R.string._3);
					first.setText("*");
					break;
				case (R.id.editText2):
					secondInput = getContext().getString(R.string._3);
					second.setText("*");
					break;
				case (R.id.editText3):
					thirdInput = getContext().getString(R.string._3);
					third.setText("*");
					break;
				case (R.id.editText4):
					fourthInput = getContext().getString(R.string._3);
					fourth.setText("*");
					break;
				case (R.id.new1):
					newFirstInput = getContext().getString(R.string._3);
					newFirst.setText("*");
					break;
				case (R.id.new2):
					newSecondInput = getContext().getString(R.string._3);
					newSecond.setText("*");
					break;
				case (R.id.new3):
					newThirdInput = getContext().getString(R.string._3);
					newThird.setText("*");
					break;
				case (R.id.new4):
					newFourthInput = getContext().getString(R.string._3);
					newFourth.setText("*");
					break;
				case (R.id.confirm1):
					confirmFirstInput = getContext().getString(R.string._3);
					confirmFirst.setText("*");
					break;
				case (R.id.confirm2):
					confirmSecondInput = getContext().getString(R.string._3);
					confirmSecond.setText("*");
					break;
				case (R.id.confirm3):
					confirmThirdInput = getContext().getString(R.string._3);
					confirmThird.setText("*");
					break;
				case (R.id.confirm4):
					confirmFourthInput = getContext().getString(R.string._3);
					confirmFourth.setText("*");
					break;
				default:
					break;
				}
			}
		});

		four.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same routing, but from this key on the digit is stored as a literal string.
				int activeTextView = getCurrentFocus().getId();
				switch (activeTextView) {
				case (R.id.editText1):
					firstInput = "4";
					first.setText("*");
					break;
				case (R.id.editText2):
					secondInput = "4";
					second.setText("*");
					break;
				case (R.id.editText3):
					thirdInput = "4";
					third.setText("*");
					break;
				case (R.id.editText4):
					fourthInput = "4";
					fourth.setText("*");
					break;
				case (R.id.new1):
					newFirstInput = "4";
					newFirst.setText("*");
					break;
				case (R.id.new2):
					newSecondInput = "4";
					newSecond.setText("*");
					break;
				case (R.id.new3):
					newThirdInput = "4";
					newThird.setText("*");
					break;
				case (R.id.new4):
					newFourthInput = "4";
					newFourth.setText("*");
					break;
				case (R.id.confirm1):
					confirmFirstInput = "4";
					confirmFirst.setText("*");
					break;
				case (R.id.confirm2):
					confirmSecondInput = "4";
					confirmSecond.setText("*");
					break;
				case (R.id.confirm3):
					confirmThirdInput = "4";
					confirmThird.setText("*");
					break;
				case (R.id.confirm4):
					confirmFourthInput = "4";
					confirmFourth.setText("*");
					break;
				default:
					break;
				}
			}
		});

		five.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int activeTextView = getCurrentFocus().getId();
				switch (activeTextView) {
				case (R.id.editText1):
					firstInput = "5";
					first.setText("*");
					break;
				case (R.id.editText2):
					secondInput = "5";
					second.setText("*");
					break;
				case (R.id.editText3):
					thirdInput = "5";
					third.setText("*");
					break;
				case (R.id.editText4):
					fourthInput = "5";
					fourth.setText("*");
					break;
				case (R.id.new1):
					newFirstInput = "5";
					newFirst.setText("*");
					break;
				case (R.id.new2):
					newSecondInput = "5";
					newSecond.setText("*");
					break;
				case (R.id.new3):
					newThirdInput = "5";
					newThird.setText("*");
					break;
				case (R.id.new4):
					newFourthInput = "5";
					newFourth.setText("*");
					break;
				case (R.id.confirm1):
					confirmFirstInput = "5";
					confirmFirst.setText("*");
					break;
				case (R.id.confirm2):
					confirmSecondInput = "5";
					confirmSecond.setText("*");
					break;
				case (R.id.confirm3):
					confirmThirdInput = "5";
					confirmThird.setText("*");
					break;
				case (R.id.confirm4):
					confirmFourthInput = "5";
					confirmFourth.setText("*");
					break;
				default:
					break;
				}
			}
		});

		six.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int activeTextView = getCurrentFocus().getId();
				switch (activeTextView) {
				case (R.id.editText1):
					firstInput = "6";
					first.setText("*");
					break;
				case (R.id.editText2):
					secondInput = "6";
					second.setText("*");
					break;
				case (R.id.editText3):
					thirdInput = "6";
					third.setText("*");
					break;
				case (R.id.editText4):
					fourthInput = "6";
					fourth.setText("*");
					break;
				case (R.id.new1):
					newFirstInput = "6";
					newFirst.setText("*");
					break;
				case (R.id.new2):
					newSecondInput = "6";
					newSecond.setText("*");
					break;
				case (R.id.new3):
					newThirdInput = "6";
					newThird.setText("*");
					break;
				case (R.id.new4):
					newFourthInput = "6";
					newFourth.setText("*");
					break;
				case (R.id.confirm1):
					confirmFirstInput = "6";
					confirmFirst.setText("*");
					break;
				case (R.id.confirm2):
					confirmSecondInput = "6";
					confirmSecond.setText("*");
					break;
				case (R.id.confirm3):
					confirmThirdInput = "6";
					confirmThird.setText("*");
					break;
				case (R.id.confirm4):
					confirmFourthInput = "6";
					confirmFourth.setText("*");
					break;
				default:
					break;
				}
			}
		});

		seven.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int activeTextView = getCurrentFocus().getId();
				switch (activeTextView) {
				case (R.id.editText1):
					firstInput = "7";
					first.setText("*");
					break;
				case (R.id.editText2):
					secondInput = "7";
					second.setText("*");
					break;
				case (R.id.editText3):
					thirdInput = "7";
					third.setText("*");
					break;
				case (R.id.editText4):
					fourthInput = "7";
					fourth.setText("*");
					break;
				case (R.id.new1):
					newFirstInput = "7";
					newFirst.setText("*");
					break;
				case (R.id.new2):
					newSecondInput = "7";
					newSecond.setText("*");
					break;
				case (R.id.new3):
					newThirdInput = "7";
					newThird.setText("*");
					break;
				case (R.id.new4):
					newFourthInput = "7";
					newFourth.setText("*");
					break;
				case (R.id.confirm1):
					confirmFirstInput = "7";
					confirmFirst.setText("*");
					break;
				case (R.id.confirm2):
					confirmSecondInput = "7";
					confirmSecond.setText("*");
					break;
				case (R.id.confirm3):
					confirmThirdInput = "7";
					confirmThird.setText("*");
					break;
				case (R.id.confirm4):
					confirmFourthInput = "7";
					confirmFourth.setText("*");
					break;
				default:
					break;
				}
			}
		});

		eight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int activeTextView = getCurrentFocus().getId();
				switch (activeTextView) {
				case (R.id.editText1):
					firstInput = "8";
					first.setText("*");
					break;
				case (R.id.editText2):
					secondInput = "8";
					second.setText("*");
					break;
				case (R.id.editText3):
					thirdInput = "8";
					third.setText("*");
					break;
				case (R.id.editText4):
					fourthInput = "8";
					fourth.setText("*");
					break;
				case (R.id.new1):
					newFirstInput = "8";
					newFirst.setText("*");
					break;
				case (R.id.new2):
					newSecondInput = "8";
					newSecond.setText("*");
					break;
				case (R.id.new3):
					newThirdInput = "8";
					newThird.setText("*");
					break;
				case (R.id.new4):
					newFourthInput = "8";
					newFourth.setText("*");
					break;
				case (R.id.confirm1):
					confirmFirstInput = "8";
					confirmFirst.setText("*");
					break;
				case (R.id.confirm2):
					confirmSecondInput = "8";
					confirmSecond.setText("*");
					break;
				case (R.id.confirm3):
					confirmThirdInput = "8";
					confirmThird.setText("*");
					break;
				case (R.id.confirm4):
					confirmFourthInput = "8";
					confirmFourth.setText("*");
					break;
				default:
					break;
				}
			}
		});

		nine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int activeTextView = getCurrentFocus().getId();
				switch (activeTextView) {
				case (R.id.editText1):
					firstInput = "9";
					first.setText("*");
					break;
				case (R.id.editText2):
					secondInput = "9";
					second.setText("*");
					break;
				case (R.id.editText3):
					thirdInput = "9";
					third.setText("*");
					break;
				case (R.id.editText4):
					fourthInput = "9";
					fourth.setText("*");
					break;
				case (R.id.new1):
					newFirstInput = "9";
					newFirst.setText("*");
					break;
				case (R.id.new2):
					newSecondInput = "9";
					newSecond.setText("*");
					break;
				case (R.id.new3):
					newThirdInput = "9";
					newThird.setText("*");
					break;
				case (R.id.new4):
					newFourthInput = "9";
					newFourth.setText("*");
					break;
				case (R.id.confirm1):
					confirmFirstInput = "9";
					confirmFirst.setText("*");
					break;
				case (R.id.confirm2):
					confirmSecondInput = "9";
					confirmSecond.setText("*");
					break;
				case (R.id.confirm3):
					confirmThirdInput = "9";
					confirmThird.setText("*");
					break;
				case (R.id.confirm4):
					confirmFourthInput = "9";
					confirmFourth.setText("*");
					break;
				default:
					break;
				}
			}
		});

		zero.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Digits are kept and joined as strings, not numbers, so a code with leading zeros
				// such as "0042" keeps all four characters.
				int activeTextView = getCurrentFocus().getId();
				switch (activeTextView) {
				case (R.id.editText1):
					firstInput = "0";
					first.setText("*");
					break;
				case (R.id.editText2):
					secondInput = "0";
					second.setText("*");
					break;
				case (R.id.editText3):
					thirdInput = "0";
					third.setText("*");
					break;
				case (R.id.editText4):
					fourthInput = "0";
					fourth.setText("*");
					break;
				case (R.id.new1):
					newFirstInput = "0";
					newFirst.setText("*");
					break;
				case (R.id.new2):
					newSecondInput = "0";
					newSecond.setText("*");
					break;
				case (R.id.new3):
					newThirdInput = "0";
					newThird.setText("*");
					break;
				case (R.id.new4):
					newFourthInput = "0";
					newFourth.setText("*");
					break;
				case (R.id.confirm1):
					confirmFirstInput = "0";
					confirmFirst.setText("*");
					break;
				case (R.id.confirm2):
					confirmSecondInput = "0";
					confirmSecond.setText("*");
					break;
				case (R.id.confirm3):
					confirmThirdInput = "0";
					confirmThird.setText("*");
					break;
				case (R.id.confirm4):
					confirmFourthInput = "0";
					confirmFourth.setText("*");
					break;
				default:
					break;
				}
			}
		});

		// Backspace: the focus sits on the next empty field, so the previous digit is cleared
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a digit is entered, focus sits on the next field, so this handler clears
				// the field before the focused one; on the first field of a row it clears that
				// field itself. For example, with digits in first and second and focus on
				// editText3, back clears secondInput and second. The watcher for second then sees
				// empty text and calls second.requestFocus, so the next digit refills that slot.
				int activeTextView = getCurrentFocus().getId();
				switch (activeTextView) {
				case (R.id.editText1):
					firstInput = "";
					first.setText("");
					break;
				case (R.id.editText2):
					// Clearing first fires its watcher with empty text, which calls
					// first.requestFocus, so focus steps back one field.
					firstInput = "";
					first.setText("");
					break;
				case (R.id.editText3):
					secondInput = "";
					second.setText("");
					break;
				case (R.id.editText4):
					thirdInput = "";
					third.setText("");
					break;
				// Backspace does not cross rows: on new1 it only clears newFirst, and the current
				// row stays as entered.
				case (R.id.new1):
					newFirstInput = "";
					newFirst.setText("");
					break;
				case (R.id.new2):
					newFirstInput = "";
					newFirst.setText("");
					break;
				case (R.id.new3):
					newSecondInput = "";
					newSecond.setText("");
					break;
				case (R.id.new4):
					newThirdInput = "";
					newThird.setText("");
					break;
				case (R.id.confirm1):
					confirmFirstInput = "";
					confirmFirst.setText("");
					break;
				case (R.id.confirm2):
					confirmFirstInput = "";
					confirmFirst.setText("");
					break;
				case (R.id.confirm3):
					confirmSecondInput = "";
					confirmSecond.setText("");
					break;
				case (R.id.confirm4):
					confirmThirdInput = "";
					confirmThird.setText("");
					break;
				default:
					break;
				}
			}
		});

		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wipes the whole row that holds focus. On the first field of the new or confirm
				// row it also clears the row before it. At new1 the current row is cleared last,
				// so focus ends on editText1 and the current code must pass the check again. At
				// confirm1 the new row is cleared last, so focus ends on new1.
				View focusedView = getWindow().getCurrentFocus();
				int activeTextView = focusedView.getId();
				switch (activeTextView) {
				case (R.id.editText1):
					clearCurrentPasswordContainer();
					break;
				case (R.id.editText2):
					clearCurrentPasswordContainer();
					break;
				case (R.id.editText3):
					clearCurrentPasswordContainer();
					break;
				case (R.id.editText4):
					clearCurrentPasswordContainer();
					break;
				case (R.id.new1):
					clearNewPasswordContainer();
					clearCurrentPasswordContainer();
					break;
				case (R.id.new2):
					clearNewPasswordContainer();
					break;
				case (R.id.new3):
					clearNewPasswordContainer();
					break;
				case (R.id.new4):
					clearNewPasswordContainer();
					break;
				case (R.id.confirm1):
					clearConfirmPasswordContainer();
					clearNewPasswordContainer();
					break;
				case (R.id.confirm2):
					clearConfirmPasswordContainer();
					break;
				case (R.id.confirm3):
					clearConfirmPasswordContainer();
					break;
				case (R.id.confirm4):
					clearConfirmPasswordContainer();
					break;
				default:
					break;
				}
			}

		});
	}

	/**
	 * One watcher per field, tied to the view it was built for; only onTextChanged acts. Non-empty
	 * text moves focus forward, empty text keeps or returns focus to the slot that should be
	 * filled next, and the fourth field of the current and confirm rows runs the checks.
	 */
	private class CustomTextWatcher implements TextWatcher {
		private TextView mEditText;

		public CustomTextWatcher(TextView e) {
			mEditText = e;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		/**
		 * Reads mEditText's own text, which is already updated when onTextChanged runs.
		 */
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Within a row, focus goes from one field to the next; an emptied field asks for focus
			// on itself so the next keypad press refills it.
			if (mEditText.getId() == R.id.editText1) {
				if (mEditText.getText().length() > 0) {
					second.requestFocus();
				} else {
					first.requestFocus();
				}
			} else if (mEditText.getId() == R.id.editText2) {
				if (mEditText.getText().length() > 0) {
					third.requestFocus();
				} else {
					second.requestFocus();
				}
			} else if (mEditText.getId() == R.id.editText3) {
				if (mEditText.getText().toString().length() > 0) {
					fourth.requestFocus();
				} else {
					third.requestFocus();
				}
			} else if (mEditText.getId() == R.id.editText4) {
				if (mEditText.getText().toString().length() > 0) {
					// Reached once the fourth current field shows "*". The stored digits are
					// joined, e.g. "1","2","3","4" gives "1234", and compared with what
					// MyApplication returns for key "passcode" when "0000" is passed as the second
					// argument.
					String check = firstInput + secondInput + thirdInput + fourthInput;
					if (check.equals(myApp.getString("passcode", "0000"))) {
						// On a match, the current row is left as it is and focus moves to the new
						// row; the current digits are not read again.
						newFirst.requestFocus();
					} else {
						// ***** Shaking the view upon incorrect entry
						Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						// Vibrator.vibrate(25) buzzes for 25 milliseconds.
						v.vibrate(25);
						Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
						currentPasswordContainer.startAnimation(shake);
						// This clear runs inside fourth's own watcher: setting fourth to ""
						// re-enters onTextChanged with empty text, which asks for focus on third.
						// clearCurrentPasswordContainer ends with first.requestFocus, so focus
						// still lands on editText1.
						clearCurrentPasswordContainer();
					}
				} else {
					third.requestFocus();
				}
			} else if (mEditText.getId() == R.id.new1) {
				if (mEditText.getText().length() > 0) {
					newSecond.requestFocus();
				} else {
					newFirst.requestFocus();
				}
			} else if (mEditText.getId() == R.id.new2) {
				if (mEditText.getText().length() > 0) {
					newThird.requestFocus();
				} else {
					newSecond.requestFocus();
				}
			} else if (mEditText.getId() == R.id.new3) {
				if (mEditText.getText().toString().length() > 0) {
					newFourth.requestFocus();
				} else {
					newThird.requestFocus();
				}
			} else if (mEditText.getId() == R.id.new4) {
				// Filling newFourth runs no check; it only hands focus to the confirm row.
				if (mEditText.getText().toString().length() > 0) {
					confirmFirst.requestFocus();
				} else {
					// Unlike the other fields, an emptied newFourth sends focus to newThird
					// instead of keeping it on itself.
					newThird.requestFocus();
				}
			} else if (mEditText.getId() == R.id.confirm1) {
				if (mEditText.getText().length() > 0) {
					confirmSecond.requestFocus();
				} else {
					confirmFirst.requestFocus();
				}
			} else if (mEditText.getId() == R.id.confirm2) {
				if (mEditText.getText().length() > 0) {
					confirmThird.requestFocus();
				} else {
					confirmSecond.requestFocus();
				}
			} else if (mEditText.getId() == R.id.confirm3) {
				if (mEditText.getText().toString().length() > 0) {
					confirmFourth.requestFocus();
				} else {
					confirmThird.requestFocus();
				}
			} else if (mEditText.getId() == R.id.confirm4) {
				if (mEditText.getText().toString().length() > 0) {
					// Joined the same way as the current row. For example, new "0","0","1","2" and
					// confirm "0","0","1","2" both give "0012", which is a match.
					String newPass = newFirstInput + newSecondInput + newThirdInput + newFourthInput;
					String confirmPass = confirmFirstInput + confirmSecondInput + confirmThirdInput + confirmFourthInput;
					if (newPass.equals(confirmPass)) {
						// Saved under the same key that the current-row check reads, so the next
						// change must begin with this code.
						myApp.putString("passcode", newPass);

						Toast toast = Toast.makeText(context, "Password successfully changed", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						// The dialog closes only on this success path; a mismatch keeps it open.
						dismiss();
					} else {
						// ***** Shaking the view upon incorrect entry
						Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						// Both rows shake from one loaded Animation and then both are cleared.
						v.vibrate(25);
						Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
						newPasswordContainer.startAnimation(shake);
						confirmPasswordContainer.startAnimation(shake);
						clearConfirmPasswordContainer();
						// The new row is cleared last, so focus ends on newFirst and the user
						// enters the new code again before confirming.
						clearNewPasswordContainer();
					}
				} else {
					confirmThird.requestFocus();
				}
			}
		}

		public void afterTextChanged(Editable s) {}

	}

	/**
	 * Resets the current row's digits and views. The views are cleared from fourth to first, and
	 * each setText fires a watcher that may ask for focus elsewhere, so the final requestFocus is
	 * what leaves focus on editText1.
	 */
	private void clearCurrentPasswordContainer() {
		firstInput = "";
		secondInput = "";
		thirdInput = "";
		fourthInput = "";
		fourth.setText("");
		third.setText("");
		second.setText("");
		first.setText("");
		first.requestFocus();
	}

	/**
	 * The same reset for the new row. Here newFourth is cleared last and its watcher asks for
	 * focus on newThird, which the final newFirst.requestFocus overrides.
	 */
	private void clearNewPasswordContainer() {
		newFirstInput = "";
		newSecondInput = "";
		newThirdInput = "";
		newFourthInput = "";
		newFirst.setText("");
		newSecond.setText("");
		newThird.setText("");
		newFourth.setText("");
		newFirst.requestFocus();
	}

	/**
	 * The same reset for the confirm row, from fourth to first, ending with focus on confirmFirst.
	 */
	private void clearConfirmPasswordContainer() {
		confirmFirstInput = "";
		confirmSecondInput = "";
		confirmThirdInput = "";
		confirmFourthInput = "";
		confirmFourth.setText("");
		confirmThird.setText("");
		confirmSecond.setText("");
		confirmFirst.setText("");
		confirmFirst.requestFocus();
	}

	/**
	 * Back always closes the dialog with a "not changed" toast, however much was entered; nothing
	 * is written to MyApplication on this path.
	 */
	@Override
	public void onBackPressed() {
		Toast toast = Toast.makeText(context, "Password not changed", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		dismiss();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the dialog is shown. Rows are reset in the order confirm, new, current,
		// so the last reset leaves focus on editText1 and every stored digit is an empty string
		// rather than a value from an earlier showing.
		clearConfirmPasswordContainer();
		clearNewPasswordContainer();
		clearCurrentPasswordContainer();
	}
}
