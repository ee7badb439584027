/*
 * Builds a US Letter PDF from a result item and the conditions linked to it, and offers a finished
 * PDF for sharing by email or printing. createSharablePDF fills row views for the earliest
 * conditions, their rationales and the latest conditions. It packs those rows page by page into
 * inflated page layouts, measuring after each addition against a height limit. It then draws every
 * page onto a PdfDocument, writes it to result.pdf in the shareable cache folder and returns that
 * path. showShareDialog takes such a path and hands it to sendEmail or, when online, to
 * startPrint.
 */
package org.zalvatec.component.indicateddeliveries.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.jreader.bll.PdfHelper;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.ui.DialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.zalvatec.component.indicateddeliveries.R;
import org.zalvatec.component.indicateddeliveries.calculators.ResultItem;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsCategory;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsDocument;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsManager;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsModel;
import org.zalvatec.component.indicateddeliveries.utils.TelemetryEventsUtility;
import org.zalvatec.component.indicateddeliveries.utils.UIUtility;
import org.xml.sax.XMLReader;

public class ShareController {

    /**
     * Page total of the most recent createSharablePDF build; 0 until the first build, and 0 again
     * when the page guard empties the page list.
     */
    public static int pageCount = 0;

    /**
     * Shows a bottom sheet style dialog with email, print and cancel buttons; every button
     * dismisses it, and the email and print buttons also record a telemetry event before acting on
     * pdfPath.
     */
    public static void showShareDialog(final Context context, final String pdfPath) {
        final Dialog dialog = new Dialog(context);

        // Window features must be requested before setContentView; requesting one after the
        // content is set throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.id_result_sharedialog);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        // A transparent window background lets the layout draw its own shape; bottom gravity with
        // full width and wrapped height pins the dialog to the bottom edge.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);


        final FMSButton btnEmail = (FMSButton) dialog.findViewById(R.id.sharedialog_btn_email);
        final FMSButton btnPrint = (FMSButton) dialog.findViewById(R.id.sharedialog_btn_print);
        final FMSButton btnCancel = (FMSButton) dialog.findViewById(R.id.cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TelemetryEventsUtility.addSharedResultsEvent(context, TelemetryEventsUtility.vSharedResultsMethodEmail);

                dialog.dismiss();

                // One Date feeds both subject and body, so the two timestamps always match.
                Date date = new Date();
                String emailSubject = String.format(context.getString(R.string.id_share_subject), UIUtility.getDateFormatterWithTime().format(date));
                String emailBody = String.format(context.getString(R.string.id_share_details), UIUtility.getDateFormatterWithTime().format(date));
                // An empty recipient makes sendEmail skip EXTRA_EMAIL, so the user picks the
                // address in the mail app.
                sendEmail(context,
                        emailSubject,
                        emailBody,
                        pdfPath,
                        "");
            }
        });

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TelemetryEventsUtility.addSharedResultsEvent(context, TelemetryEventsUtility.vSharedResultsMethodPrint);

                // Printing is attempted only when the device reports a connection; otherwise an
                // error window is shown and nothing is printed.
                if (OkhttpClientServerFactory.isOnline(context)) {
                    startPrint(context,pdfPath);
                } else {
                    DialogHelper.showErrorWindow(context,
                            context.getString(R.string.print_intenret_error),
                            context.getString(R.string.dialog_button_close));
                }

                // Dismissal happens after the print or error path, on both branches.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opens a chooser for an ACTION_SEND intent with subject, body text and, when present, the PDF
     * as a content URI; sendTo must be non-null, and an empty string leaves the recipient unset.
     */
    public static void sendEmail(Context context, String subject, String details, String pdfPath, String sendTo) {
        final File pdfFile = new File(pdfPath);
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,subject);

            // A missing path or a directory yields a text-only message instead of failing.
            if (pdfFile.exists() && pdfFile.isFile()) {
                // The authority comes from a string resource and must match a FileProvider
                // declared in the manifest, or getUriForFile throws and the catch below ends the
                // share.
                emailIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(context,
                                context.getResources().getString(R.string.share_fileprovider),
                                pdfFile));
            }

            if (sendTo.length() > 0) {
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{sendTo});
            }

            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, details);

            final Intent chooser = Intent.createChooser(emailIntent, context.getString(R.string.device_choose_email_client));
            context.startActivity(chooser);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hands the PDF at pdfPath to the helper's print framework job; below API 19 the call does
     * nothing.
     */
    public static void startPrint(Context context, String pdfPath) {
        // Check that the SDK version is at least Android 4.4 (19)
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            PdfHelper pdf = new PdfHelper(context);
            pdf.createWebPrintJobWithPrintFramework(pdfPath);
        }
    }

    /**
     * Lays out the result and condition tables across as many pages as needed, renders them to a
     * PDF and returns its absolute path, or "" below API 19. Must run on a thread where views can
     * be inflated.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static String createSharablePDF(Context context, ResultItem resultItem) {
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            // Measured page height limit in pixels; the rationale, latest and disclaimer checks
            // below shift it by +100, -50 and -250.
            float contentHeight = 630;

            final ConditionsManager conditionsManager = ConditionsManager.getInstance(context);
            final ConditionsModel model = conditionsManager.getModel();

            // Color, US Letter, 300 by 300 dpi and no margins; the page size actually drawn is set
            // later by the PageInfo.
            final PrintAttributes atributes = new PrintAttributes.Builder()
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                    .setResolution(new PrintAttributes.Resolution("res1", "print", 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();

            PdfDocument document = new PrintedPdfDocument(context, atributes);

            final LayoutInflater inflater = LayoutInflater.from(context);

            // List for earliest part
            final ArrayList<View> earliestViews = new ArrayList<>();
            final ArrayList<View> earliestRationalesViews = new ArrayList<>();

            final ArrayList<String> earliestCategories = conditionsManager.getEarliestConditions();

            if (earliestCategories.size() > 0) {
                for (final String id : earliestCategories) {
                    // Rows are inflated without a parent so the page loop can attach each one to
                    // whichever page it lands on.
                    final View itemLayout = inflater.inflate(R.layout.id_result_pdf_table_raw_layout, null);
                    setEarliestViewData(model, id , itemLayout, resultItem);
                    earliestViews.add(itemLayout);

                    // Each earliest condition also gets a rationale row, so earliestViews and
                    // earliestRationalesViews always have the same length.
                    final View itemRationalesLayout = inflater.inflate(R.layout.id_result_pdf_table_rationales_raw_layout, null);
                    setEarliestRationalestViewData(model, id , itemRationalesLayout);
                    earliestRationalesViews.add(itemRationalesLayout);
                }
            }

            // List for latest part
            final ArrayList<View> latestViews = new ArrayList<>();
            // The latest list is derived from the earliest list by the manager.
            final ArrayList<String> latestCategories = conditionsManager.getLatestConditions(earliestCategories);

            if (latestCategories.size() > 0) {
                for (final String id : latestCategories) {
                    final View itemLayout = inflater.inflate(R.layout.id_result_pdf_table_raw_layout, null);
                    setLatestViewData(model, id , itemLayout);
                    latestViews.add(itemLayout);
                }
            }

            final ArrayList<View> pages = new ArrayList<>();
            boolean isFinished = false;

            // The parts automatically create new pages when the page height is exceeded.
            boolean isPrintHeader = true;
            boolean isPrintEarliest = true;
            int earliestItemsAdded = 0;
            boolean isPrintRationales = true;
            int rationalesItemsAdded = 0;
            boolean isPrintLatest = true;
            int latestItemsAdded = 0;
            boolean isPrintDisclaimer = true;

            while(!isFinished) {
                // Past 50 pages every list is emptied and the loop stops, so pageCount becomes 0
                // and the document gets no pages. A single row taller than the limit alone never
                // fits, so it keeps producing empty pages until this guard trips.
                if (pages.size() > 50) {
                    earliestViews.clear();
                    earliestRationalesViews.clear();
                    latestViews.clear();
                    pages.clear();
                    break;
                }

                // Every pass of the loop inflates exactly one page view.
                final View view = inflater.inflate(R.layout.id_result_pdf_page_layout, null);
                pages.add(view);

                if (!isPrintHeader) {
                    view.findViewById(R.id.llHeaderContainer).setVisibility(View.GONE);
                } else {
                    ((ImageView)view.findViewById(R.id.id_print_image)).setImageResource(R.drawable.id_pdf_logo);

                    Date currentDate = new Date();
                    ((FMSTextView)view.findViewById(R.id.tvCurrentDateValue)).setText(
                            UIUtility.getDateFormatterWithMonthLettersWithoutWeekday().format(currentDate));

                    // Gestational age in days is split into weeks and days, e.g. 45 gives (45 - 3)
                    // / 7 = 6 weeks and 45 % 7 = 3 days, shown as "6 weeks 3 days".
                    int diffInDays = resultItem.getGestAge();
                    int numberOfWeeks = (diffInDays - diffInDays%7)/7;
                    int numberOfDays = diffInDays%7;

                    ((FMSTextView)view.findViewById(R.id.tvCurrentEGAValue)).setText(
                            numberOfWeeks + (numberOfWeeks == 1 ? " week " : " weeks ")
                                    + numberOfDays + (numberOfDays == 1 ? " day" : " days"));

                    ((FMSTextView)view.findViewById(R.id.tvCurrentEDDValue)).setText(
                            UIUtility.getDateFormatterWithMonthLettersWithoutWeekday().format(resultItem.getResultDate()));
                }

                // Only the first page carries the header; later pages hide its container.
                isPrintHeader = false;

                final LinearLayout llEarliestTableContainer =
                        (LinearLayout)view.findViewById(R.id.llEarliestTableContainer);

                final LinearLayout llEarliestRationalesTableContainer =
                        (LinearLayout)view.findViewById(R.id.llEarliestRationalesTableContainer);

                final LinearLayout llLatestTableTableContainer =
                        (LinearLayout)view.findViewById(R.id.llLatestTableContainer);

                final FMSTextView tvDisclaimer = (FMSTextView)view.findViewById(R.id.tvDisclaimer);

                // Rows are added one at a time from the saved counter, and the whole page is
                // remeasured after each one.
                if (earliestViews.size() > 0 && isPrintEarliest) {
                    int index = earliestItemsAdded;
                    for (; index < earliestViews.size(); index++) {
                        final View itemLayout = earliestViews.get(index);
                        llEarliestTableContainer.addView(itemLayout);

                        // Measure content view
                        earliestItemsAdded++;
                        view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // The row that pushed the page past 630 is taken back off and the counter
                        // restored, so the next page starts with that row.
                        if (view.getMeasuredHeight() > contentHeight) {
                            llEarliestTableContainer.removeView(itemLayout);
                            earliestItemsAdded--;

                            // When no earliest row fit on this page, every table and the
                            // disclaimer are hidden for it.
                            if (earliestItemsAdded == 0) {
                                llEarliestTableContainer.setVisibility(View.GONE);
                                llEarliestRationalesTableContainer.setVisibility(View.GONE);
                                llLatestTableTableContainer.setVisibility(View.GONE);
                                tvDisclaimer.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }

                    // Once every row is placed the section is finished for later pages; otherwise
                    // the sections after it are hidden and a new page starts for the remaining
                    // rows.
                    if (earliestItemsAdded == earliestViews.size()) {
                        isPrintEarliest = false;
                    } else {
                        llEarliestRationalesTableContainer.setVisibility(View.GONE);
                        llLatestTableTableContainer.setVisibility(View.GONE);
                        tvDisclaimer.setVisibility(View.GONE);
                        continue;
                    }
                } else {
                    llEarliestTableContainer.setVisibility(View.GONE);
                }

                // Rationales get a looser limit of 630 + 100 = 730, and both branches below take
                // back the overflowing row the same way.
                if (earliestRationalesViews.size() > 0 && isPrintRationales) {
                    int index = rationalesItemsAdded;
                    for (; index < earliestRationalesViews.size(); index++) {
                        final View itemLayout = earliestRationalesViews.get(index);
                        llEarliestRationalesTableContainer.addView(itemLayout);

                        // Measure content view
                        rationalesItemsAdded++;
                        view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (view.getMeasuredHeight() > contentHeight + 100 && llEarliestTableContainer.getVisibility() == View.VISIBLE) {
                            llEarliestRationalesTableContainer.removeView(itemLayout);
                            rationalesItemsAdded--;

                            if (rationalesItemsAdded == 0) {
                                llEarliestRationalesTableContainer.setVisibility(View.GONE);
                                llLatestTableTableContainer.setVisibility(View.GONE);
                                tvDisclaimer.setVisibility(View.GONE);
                            }
                            break;
                        } else if (view.getMeasuredHeight() > contentHeight + 100) {
                            llEarliestRationalesTableContainer.removeView(itemLayout);
                            rationalesItemsAdded--;

                            if (rationalesItemsAdded == 0) {
                                llEarliestRationalesTableContainer.setVisibility(View.GONE);
                                llLatestTableTableContainer.setVisibility(View.GONE);
                                tvDisclaimer.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }

                    // Unplaced rationale rows hide the latest table and disclaimer on this page
                    // and send the loop to a new page.
                    if (rationalesItemsAdded == earliestRationalesViews.size()) {
                        isPrintRationales = false;
                    } else {
                        llLatestTableTableContainer.setVisibility(View.GONE);
                        tvDisclaimer.setVisibility(View.GONE);
                        continue;
                    }
                } else {
                    llEarliestRationalesTableContainer.setVisibility(View.GONE);
                }

                // Latest rows use a tighter limit of 630 - 50 = 580, leaving room under them.
                if (latestViews.size() > 0 && isPrintLatest) {
                    int index = latestItemsAdded;
                    for (; index < latestViews.size(); index++) {
                        final View itemLayout = latestViews.get(index);
                        llLatestTableTableContainer.addView(itemLayout);

                        // Measure content view
                        latestItemsAdded++;
                        view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (view.getMeasuredHeight() > contentHeight - 50) {
                            llLatestTableTableContainer.removeView(itemLayout);
                            latestItemsAdded--;

                            if (latestItemsAdded == 0) {
                                llLatestTableTableContainer.setVisibility(View.GONE);
                                tvDisclaimer.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }

                    if (latestItemsAdded == latestViews.size()) {
                        isPrintLatest = false;
                    } else {
                        tvDisclaimer.setVisibility(View.GONE);
                        continue;
                    }
                } else {
                    llLatestTableTableContainer.setVisibility(View.GONE);
                }

                // The disclaimer body is loaded from an asset, cut to its body tag and rendered as
                // HTML.
                if (isPrintDisclaimer) {
                    tvDisclaimer.setText(Html.fromHtml(getBodyHTMLTag(
                            ConditionsManager.getInstance(context).readStringfromAssets("id_disclaimer_result.html"))));
                    view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Above 630 - 250 = 380 with a latest or rationale table on the page, the
                    // disclaimer is hidden and another page is made. On that page every section
                    // flag is already false, so those tables are hidden, the second test fails,
                    // and the disclaimer is placed there to finish.
                    if (view.getMeasuredHeight() > contentHeight - 250 &&
                            (llLatestTableTableContainer.getVisibility() == View.VISIBLE || llEarliestRationalesTableContainer.getVisibility() == View.VISIBLE))
                    {
                        tvDisclaimer.setVisibility(View.GONE);
                    } else {
                        isPrintDisclaimer = false;
                        isFinished = true;
                    }
                } else {
                    // Reached only when the disclaimer was already placed, which the branch above
                    // pairs with setting isFinished, so this path also ends the loop.
                    tvDisclaimer.setVisibility(View.GONE);
                    isFinished = true;
                }
            }

            pageCount = pages.size();

            // Adjuct page size to PDF
            PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(612, 792, pageCount).create();

            for (int index = 0; index < pageCount; index++) {
                PdfDocument.Page page = document.startPage(newPage);
                Canvas canvas = page.getCanvas();

                int pageWidth = canvas.getWidth();
                int pageHeight = canvas.getHeight();
                // Exact measure specs force each page view to fill the canvas, unlike the wrapped
                // measuring used while paginating.
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.EXACTLY);

                View view = pages.get(index);
                ((FMSTextView)view.findViewById(R.id.id_print_footer)).setText("Page " + (index + 1) + " of " + (pageCount));

                view.measure(widthMeasureSpec, heightMeasureSpec);
                view.layout(0, 0, pageWidth, pageHeight);

                view.draw(canvas);

                document.finishPage(page);
            }

            earliestViews.clear();
            earliestRationalesViews.clear();
            latestViews.clear();
            pages.clear();

            // The file object exists here, but the file itself is created or truncated by the
            // output stream.
            File file = createFileInShareableDir();
            // Try-with-resources closes the stream; a write error is only printed, and the path is
            // still returned afterwards.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                document.writeTo(outputStream);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // Closing releases the document's native resources; it cannot be written again after
            // this.
            document.close();

            return file.getAbsolutePath();
        } else {
            return "";
        }
    }

    /**
     * Fills an earliest row with the condition label and its timing, turning week ranges into
     * dates from the result date; ids that do not resolve to a ConditionsDocument leave the row at
     * its layout defaults.
     */
    private static void setEarliestViewData(
            final ConditionsModel model,
            final String id,
            final View itemLayout,
            final ResultItem resultItem)
    {
        final FMSTextView tvIndication = (FMSTextView)itemLayout.findViewById(R.id.tvIndicationValue);
        final FMSTextView tvDescription = (FMSTextView)itemLayout.findViewById(R.id.tvDescriptionValue);

        Object itemObj = model.getItemById(id);
        if (itemObj instanceof ConditionsDocument) {
            ConditionsDocument conditionDocument = (ConditionsDocument) itemObj;
            ConditionsCategory category = model.getItemCategory(id);

            // The category title is prefixed only for a non-root category, giving "Title :
            // Condition"; with no category or a root one the condition stands alone.
            if (category == null || model.isItemRootCategory(category.getId())) {
                tvIndication.setText(conditionDocument.getCondition());
            } else {
                tvIndication.setText(category.getTitle() + " : " + conditionDocument.getCondition());
            }

            Date resultDate = resultItem.getResultDate();

            // With both timings the text reads "S weeks - E weeks" followed by a line of
            // calculated dates.
            if (!conditionDocument.getStartTiming().isEmpty() && !conditionDocument.getEndTiming().isEmpty()) {
                tvDescription.setText(conditionDocument.getStartTiming() + " weeks - " + conditionDocument.getEndTiming() + " weeks" +
                        "\n" + ConditionsManager.calculateDatesForConditions(conditionDocument, resultDate));
            } else if (!conditionDocument.getStartTiming().isEmpty()) {
                String datesString = ConditionsManager.calculateDatesForConditions(conditionDocument, resultDate);
                String weeksString = conditionDocument.getAdditionalInfo();

                // With only a start timing, the extra info is shown and then repeated with the
                // start value replaced by dates, e.g. "39 weeks" with dates D becomes "39 weeks"
                // then "D".
                weeksString = weeksString.replace(conditionDocument.getStartTiming(), datesString);
                weeksString = weeksString.replace(" weeks", "");

                tvDescription.setText(conditionDocument.getAdditionalInfo() + "\n" + weeksString);
            } else {
                tvDescription.setText(conditionDocument.getAdditionalInfo());
            }
        }
    }

    /**
     * Fills a rationale row with the same label rule as the earliest row and the condition
     * details, rendered from HTML after trimming to the body and dropping do-not-print parts.
     */
    private static void setEarliestRationalestViewData(
            final ConditionsModel model,
            final String id,
            final View itemLayout)
    {
        final FMSTextView tvIndication = (FMSTextView)itemLayout.findViewById(R.id.tvIndicationValue);
        final FMSTextView tvDescription = (FMSTextView)itemLayout.findViewById(R.id.tvDescriptionValue);

        Object itemObj = model.getItemById(id);
        if (itemObj instanceof ConditionsDocument) {
            ConditionsDocument conditionDocument = (ConditionsDocument) itemObj;
            ConditionsCategory category = model.getItemCategory(id);

            if (category == null || model.isItemRootCategory(category.getId())) {
                tvIndication.setText(conditionDocument.getCondition());
            } else {
                tvIndication.setText(category.getTitle() + " : " + conditionDocument.getCondition());
            }

            String removedHTMLString = removeDoNotPrintFromHTML(getBodyHTMLTag(conditionDocument.getDetails()));
            tvDescription.setText(Html.fromHtml(removedHTMLString, null, new Html.TagHandler() {
                @Override
                public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                    // Each list item becomes a space, a bullet (character 8226) and a tab, and
                    // ends with a newline, so lists read as bulleted lines.
                    if (tag.equals("li") && opening){
                        output.append(" " + (char)8226 + "\t");
                    } else if (tag.equals("li") && !opening){
                        output.append("\n");
                    }
                }
            }));
        }
    }

    /**
     * Fills a latest row with the label and either the "S weeks - E weeks" range or, without both
     * timings, the extra info; no dates are calculated here.
     */
    private static void setLatestViewData(
            final ConditionsModel model,
            final String id,
            final View itemLayout)
    {
        final FMSTextView tvIndication = (FMSTextView)itemLayout.findViewById(R.id.tvIndicationValue);
        final FMSTextView tvDescription = (FMSTextView)itemLayout.findViewById(R.id.tvDescriptionValue);

        Object itemObj = model.getItemById(id);
        if (itemObj instanceof ConditionsDocument) {
            ConditionsDocument conditionDocument = (ConditionsDocument) itemObj;
            ConditionsCategory category = model.getItemCategory(id);

            if (category == null || model.isItemRootCategory(category.getId()))
            {
                tvIndication.setText(conditionDocument.getCondition());
            } else {
                tvIndication.setText(category.getTitle() + " : " + conditionDocument.getCondition());
            }

            if (!conditionDocument.getStartTiming().isEmpty() && !conditionDocument.getEndTiming().isEmpty()) {
                tvDescription.setText(conditionDocument.getStartTiming() + " weeks - " + conditionDocument.getEndTiming() + " weeks");
            } else {
                tvDescription.setText(conditionDocument.getAdditionalInfo());
            }
        }
    }

    /**
     * The shareable folder sits inside the app caches path.
     */
    public static String getShareableDir() {
        return MOBL.pathForCaches() + "/shareable";
    }

    /**
     * Returns the text from "<body>" through the end of "</body>"; without "</body>" it ends after
     * the first "/>". For "<html><body><p>x</p></body></html>" the result is
     * "<body><p>x</p></body>", and with no "<body>" it is "".
     */
    private static String getBodyHTMLTag(String HTMLString) {
        String startTag = "<body>";
        String endTag = "</body>";
        String startSelfclosingTag = "/>";

        int startId = HTMLString.indexOf(startTag);
        int endId = HTMLString.indexOf(endTag);

        int endIdOfHeader = 0;

        if (endId == -1) {
            endIdOfHeader = HTMLString.indexOf(startSelfclosingTag) + startSelfclosingTag.length();
        } else {
            endIdOfHeader = endId + endTag.length();
        }

        if (startId != -1) {
            return HTMLString.substring(startId, endIdOfHeader);
        } else {
            return "";
        }
    }

    /**
     * Strips content marked do-not-print, first a div section and then the first such h1.
     */
    private static String removeDoNotPrintFromHTML(String HTMLString) {
        String startDiv = "<div class=\"do-not-print\">";
        String startH1 = "<h1 class=\"do-not-print\"";
        String endH1 = "</h1>";
        String endSelfclosingTag = "</body>";

        String stringToCut = "";

        String resultString = "";

        int indexOfDivStart = HTMLString.indexOf(startDiv);

        // The cut runs from the div's start up to, but not including, "</body>", so everything
        // after the div inside the body goes too; replace removes every copy of that text.
        if (indexOfDivStart != -1) {
            stringToCut = HTMLString.substring(
                    indexOfDivStart,
                    HTMLString.indexOf(endSelfclosingTag));
            resultString = HTMLString.replace(stringToCut, "");
        } else {
            resultString = HTMLString;
        }

        int indexOfH1Start = resultString.indexOf(startH1);

        // This cut stops just before "</h1>", so that closing tag remains in the result.
        if (indexOfH1Start != -1) {
            stringToCut = resultString.substring(
                    indexOfH1Start,
                    resultString.indexOf(endH1, indexOfH1Start));
            resultString = resultString.replace(stringToCut, "");
        }

        return resultString;
    }

    /**
     * Returns result.pdf inside the shareable folder, making sure the folder exists; the file is
     * not created here.
     */
    public static File createFileInShareableDir() {
        // if shareable folder is not exists create it
        final File pathDir = new File(getShareableDir());

        // File.delete removes a directory only when it is empty, so an earlier result.pdf may
        // survive this step and be overwritten when the PDF is written.
        if (pathDir.exists()) {
            pathDir.delete();
        }
        pathDir.mkdirs();

        return new File(pathDir, "result.pdf");
    }
}
