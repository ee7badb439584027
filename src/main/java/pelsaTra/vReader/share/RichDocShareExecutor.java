/*
 * Prepares a rich-text document for printing or email. One HTML page is built from all canonical
 * sections while, in parallel, the sections are packed into an archive in a freshly emptied cache
 * folder. Observable.zip waits for both results, then on the main thread either loads the HTML
 * into a web view for the print task or starts the email task with the archive as attachment. The
 * task runs at most once and only if both sources emit; errors only print their trace.
 */
package pelsaTra.vReader.share;

import android.content.Context;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.mobl.utils.StorageFactory;

import java.io.File;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.vReader.controls.HtmlDocumentGenerator;
import pelsaTra.vReader.controls.ObserverHtmlSection;

public class RichDocShareExecutor extends TShareExecutor {

    VR2RichtextDocument document;

    public RichDocShareExecutor(VR2RichtextDocument document) {
        super(new PrintTask(document), new EmailTask(document));
        this.document = document;
    }


    public void printExecute(Context activity) {
        ObserverHtmlSection showAllSections = new ObserverHtmlSection(activity, document);

        // Each section's HTML is gathered by toList and joined in emission order, then wrapped by
        // buildCarcasHtml into one page.
        Observable<String> mObserverGenerator = showAllSections.createObserverGenarateHtml(document.getCanonicalSectionList_(), true)
                .toList()
                .map(list -> {
                    StringBuilder docBody = new StringBuilder();
                    for (String text : list)
                        docBody.append(text);
                    return HtmlDocumentGenerator.buildCarcasHtml(document, docBody.toString());
                });


        File fileTempFolder = getFileTempFolder();
        // The archive file is stored as the print attachment as it passes, before zip combines it.
        Observable<File> observer = showAllSections.createObserverForDocumentZip(activity, document.getCanonicalSectionList_(),
                fileTempFolder)
                .doOnNext(file -> printTask.attachment = file);

        // Only the HTML is passed on; the archive has already reached the task through doOnNext.
        Observable.zip(mObserverGenerator, observer,
                (text, zipFile) -> {
                    return text;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> {
                    // This runs on the main thread, where a WebView has to be created, and the
                    // print task starts right after the HTML is handed to the view.
                    printTask.webViewWithContent = new FMSWebView(activity);
                    printTask.webViewWithContent.loadDataWithBaseURL(
                            null,
                            text,
                            "text/html",
                            "utf-8",
                            null);

                    printTask.execute(activity);
                }, Throwable::printStackTrace);
    }


    public void emailExecute(Context activity) {
        File fileTempFolder = getFileTempFolder();

        ObserverHtmlSection showAllSections = new ObserverHtmlSection(activity, document);
        Observable<File> observer = showAllSections.createObserverForDocumentZip(activity, document.getCanonicalSectionList_(),
                fileTempFolder)
                .doOnNext(file -> emailTask.attachment = file);

        // The HTML is built here too, and zip waits for it, so the email starts only after both
        // the page and the archive are done.
        Observable<String> mObserverGenerator = showAllSections.createObserverGenarateHtml(document.getCanonicalSectionList_(), true)
                .toList()
                .map(list -> {
                    StringBuilder docBody = new StringBuilder();
                    for (String text : list)
                        docBody.append(text);
                    return HtmlDocumentGenerator.buildCarcasHtml(document, docBody.toString());
                });

        Observable.zip(mObserverGenerator, observer,
                (text, zipFile) -> {
                    return text;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> {
                    // The message body is left empty; the archive attachment carries the content.
                    emailTask.msg = "";
                    emailTask.execute(activity);
                }, Throwable::printStackTrace);
    }

    /**
     * Used by both paths: any earlier attachment in the cache "shareable" folder is deleted before
     * the folder is made again.
     */
    private File getFileTempFolder() {
        File cacheDir = FMSApplication.appContext().getCacheDir();
        File fileTempFolder = new File(cacheDir, "shareable");
        if (fileTempFolder.exists()) {
            StorageFactory.deleteFiles(fileTempFolder);
        }
        fileTempFolder.mkdirs();
        return fileTempFolder;
    }

}
