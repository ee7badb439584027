/*
 * Drives the calculator's result panel: a headline message, a formatted due date, a link, and
 * title rows above and below. setResults is the entry point. A null item resets the panel to its
 * hint and disabled look. An item with a non-empty message fills the message, date and link, then
 * calls setTitles for the rows. The two static helpers build SpannableStringBuilder text with bold
 * spans, used for both the headline and the title rows.
 */
package org.zalvatec.component.eddcalculator.ui.resultbox;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.Date;
import java.util.Locale;

import org.zalvatec.absmodel.ui.control.CustomCorneredLayout;
import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.utils.UIUtility;

public class CalculatorResultBox {

	private FMSTextView resultDateTextView;
	private FMSTextView resultTitleTextView;
	private FMSTextView link;

	private View mInflateView;
	private CustomCorneredLayout resultScreen;

	/**
	 * Hint shown while there is no result; setResults(null) restores it.
	 */
	private String hintMessageForResultsBox = "";

	LinearLayout layoutAbove;
	LinearLayout layoutBelow;

	private FMSTextView titleAbove1;
	private FMSTextView titleAbove2;
	private FMSTextView titleBelow;
	private FMSTextView titleBelowResult;

	public CalculatorResultBox(View inflateView) {
		mInflateView = inflateView;
		link = (FMSTextView)inflateView.findViewById(R.id.calc_link);
		resultTitleTextView =  (FMSTextView)inflateView
				.findViewById(R.id.result_title_tv);
		resultDateTextView = (FMSTextView)inflateView.findViewById(R.id.result_date_tv);
		// The result screen is taken as the title view's direct parent, so result_title_tv must
		// sit directly inside a CustomCorneredLayout or the cast fails.
		resultScreen = ((CustomCorneredLayout) resultTitleTextView.getParent());

		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIUtility.openLink(mInflateView.getContext(), false);
			}
		});

		hintMessageForResultsBox = resultTitleTextView.getContext().getString(
				R.string.edd_calc_date_due);
		setHint(hintMessageForResultsBox);

		layoutAbove = (LinearLayout) inflateView
				.findViewById(R.id.title_above_layout);
		layoutBelow = (LinearLayout) inflateView
				.findViewById(R.id.title_below_layout);

		titleAbove1 = (FMSTextView)inflateView.findViewById(R.id.title_above1);
		titleAbove2 = (FMSTextView)inflateView.findViewById(R.id.title_above2);
		titleBelow =  (FMSTextView)inflateView.findViewById(R.id.title_below);
		titleBelowResult =  (FMSTextView)inflateView.findViewById(R.id.title_below_result);

		// Both title rows start hidden but keep their space (INVISIBLE, not GONE) until setTitles
		// shows them.
		layoutAbove.setVisibility(View.INVISIBLE);
		layoutBelow.setVisibility(View.INVISIBLE);
	}


	/**
	 * Stores the hint for later resets as well as showing it now; calling setHint alone would be
	 * undone by the next setResults(null).
	 */
	public void setHintMessageForResultsBox(String hintMessageForResultsBox) {
		this.hintMessageForResultsBox = hintMessageForResultsBox;
		setHint(hintMessageForResultsBox);
	}

	public void setHint(String hint) {
		resultTitleTextView.setHint(hint);
	}

	/**
	 * A null date clears the text and sets the view to GONE, so it takes no space.
	 */
	public void setResultDate(Date resultDate) {
		
		if (resultDate != null) {
			String resultDateStr = UIUtility
					.getDateFormatterWithMonthLetters().format(resultDate);
			resultDateTextView.setText(resultDateStr);
			resultDateTextView.setVisibility(View.VISIBLE);
		} else {
			resultDateTextView.setText("");
			resultDateTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * The ultrasound label is checked before the LMP label, so a message containing both gets only
	 * the ultrasound label bolded. resultMsg must not be null.
	 */
	public void setResultMessage(String resultMsg) {
		Context context = mInflateView.getContext();
		String lmpStr = context.getString(R.string.edd_result_lmp);
		String ultraStr = context.getString(R.string.edd_result_ultra);

		if (resultMsg.contains(ultraStr)) {
			resultTitleTextView.setText(makeSectionOfTextBold(resultMsg,
					ultraStr));
		} else if (resultMsg.contains(lmpStr)) {
			resultTitleTextView
					.setText(makeSectionOfTextBold(resultMsg, lmpStr));
		} else {
			resultTitleTextView.setText(resultMsg);
		}
	}

	public void setTitles(ResultItem resultItem) {
		if (resultItem.isShowTitles()) {
			Context context = mInflateView.getContext();
			layoutAbove.setVisibility(View.VISIBLE);
			layoutBelow.setVisibility(View.VISIBLE);

			if (resultItem.getEddLMPDate() != null) {
				String lmpResult = UIUtility
						.getDateFormatterWithMonthLettersWithoutWeekday()
						.format(resultItem.getEddLMPDate());

				SpannableStringBuilder span = CalculatorResultBox
						.makeTextBold(context.getString(R.string.above_title1));
				span.append(" ");
				span.append(lmpResult);
				titleAbove1.setText(span);
			}

			if (resultItem.getEddUltrasoundDate() != null) {
				SpannableStringBuilder span = CalculatorResultBox
						.makeTextBold(context.getString(R.string.above_title2));
				String resultDate = UIUtility
						.getDateFormatterWithMonthLettersWithoutWeekday()
						.format(resultItem.getEddUltrasoundDate());
				span.append(" ");
				span.append(resultDate);
				titleAbove2.setText(span);
			}
			
			// Splits the day count into whole weeks and leftover days. Example: 80 gives daysRest
			// 3 and weeks 11, with plural words; a value of 1 picks the singular. An age of zero
			// or less hides the lower row.
			if(resultItem.getGestAge() >0){
				int days = resultItem.getGestAge();
				int daysRest = days % 7;
				int weeks = (days - daysRest) / 7;
				titleBelow.setText(CalculatorResultBox.makeSectionOfTextBold(String.format(
						context.getString(R.string.below_title1),resultItem.getGestAgeString()),  context.getString(R.string.below_title1_bold1)));
				titleBelowResult.setText(CalculatorResultBox.makeTextBold(String.format(
						context.getString(R.string.below_title_results), weeks, (weeks == 1 ? "week" : "weeks"), daysRest, (daysRest == 1 ? "day" : "days" ))));
			} else {
				layoutBelow.setVisibility(View.INVISIBLE);
			}
		} else {
			layoutAbove.setVisibility(View.INVISIBLE );
			layoutBelow.setVisibility(View.INVISIBLE );
		}
	}

	public void setResults(ResultItem resultItem){
		if(resultItem != null){
			// An item with an empty message, which is ResultItem's default, leaves the panel
			// unchanged.
			if(resultItem.getResultMsg().length() >0 ){
				resultScreen.setFinishColorAsUsual();
				resultScreen.setEnabled(true);
				resultTitleTextView.setTextColor(Color.WHITE);
				// Clears the hint so it cannot reappear if the message text ends up empty.
				setHint("");
				setResultMessage(resultItem.getResultMsg());
				setResultDate(resultItem.getResultDate());
				link.setVisibility(View.VISIBLE);
				setTitles(resultItem);
			}
		} else {
			// Reset path: disables the screen, empties the message and date, restores the stored
			// hint and hides both title rows.
			resultScreen.setDrawableHaveStroke(false);
			resultScreen.setEnabled(false);
			setResultMessage("");
			setResultDate(null);
			setHint(hintMessageForResultsBox);
			layoutAbove.setVisibility(View.INVISIBLE);
			layoutBelow.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Bolds the first case-insensitive match of textToBold inside text. An empty, blank or
	 * unmatched textToBold returns the text unstyled. Example: text "Due by LMP" with "lmp" bolds
	 * indexes 7 to 10.
	 */
	public static SpannableStringBuilder makeSectionOfTextBold(String text,
			String textToBold) {

		SpannableStringBuilder builder = new SpannableStringBuilder();

		if (textToBold.length() > 0 && !textToBold.trim().equals("")) {

			// for counting start/end indexes
			String testText = text.toLowerCase(Locale.US);
			String testTextToBold = textToBold.toLowerCase(Locale.US);
			// Matching runs on lowercased copies but the span goes on the original text, so the
			// indexes rely on Locale.US lowercasing keeping the string length.
			int startingIndex = testText.indexOf(testTextToBold);
			int endingIndex = startingIndex + testTextToBold.length();

			if (startingIndex >= 0 && endingIndex >= 0) {
				if (startingIndex >= 0 && endingIndex >= 0) {
					builder.append(text);
					builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
							startingIndex, endingIndex, 0);
				}
			} else {
				return builder.append(text);
			}
		} else {
			return builder.append(text);
		}
		return builder;
	}

	/**
	 * Bolds the whole string, from index 0 to text.length().
	 */
	public static SpannableStringBuilder makeTextBold(String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder();

		builder.append(text);
		builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				text.length(), 0);

		return builder;
	}

}
