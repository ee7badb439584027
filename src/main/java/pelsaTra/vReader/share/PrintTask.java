/*
 * Prints a document only while the device is online. On KitKat or later it goes through the print
 * service using a web view's content; otherwise it hands an attachment file to the app's print
 * dialog. The caller fills webViewWithContent and the inherited name and attachment before
 * executeTask runs.
 */
package pelsaTra.vReader.share;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.ui.FMSWebView;

import java.io.File;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2Document;

public class PrintTask extends ShareTask {


    /**
     * Must already be loaded with the document's HTML when executeTask runs on KitKat or later.
     */
    FMSWebView webViewWithContent;

    public PrintTask(VR2Document document) {
        super(document);
    }


    protected void executeTask(Context activity) {
        // The online check gates both print paths, including the file-based one.
        if (validateInternetConnection(activity))
            printHTML(activity, webViewWithContent, name, attachment, "text/html");
    }

    protected boolean validateInternetConnection(Context activity) {
        if (!OkhttpClientServerFactory.isOnline(activity)) {
            // When offline, an error dialog with a close button is shown and nothing prints.
            AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startErrorDialog(activity,
                    activity.getString(R.string.print_intenret_error),
                    activity.getString(R.string.dialog_button_close));

            return false;
        }
        return true;
    }


    private void createWebPrintJob(Context activity, String name, FMSWebView webView) {


        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        // The job name is name plus ".pdf", so "Chapter" gives "Chapter.pdf"; default print
        // attributes are used.
        String fullNameForPrint = name + ".pdf";
        printManager.print(fullNameForPrint, printAdapter, new PrintAttributes.Builder().build());
    }

    public void printHTML(Context activity, FMSWebView webView, String name, File attachment, String mimeType) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            createWebPrintJob(activity, name, webView);
        } else {
            // Before KitKat the web view is not used; the attachment's file URI and the MIME type
            // go to the print dialog.
            printAsPdf(activity, name, attachment, mimeType);
        }
    }

    protected void printAsPdf(Context activity, String mTitle, File attachment, String mimeType) {
        Uri pdfFile = Uri.fromFile(attachment);
        AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startPritDialog(activity, mTitle, pdfFile, mimeType);
    }
}
