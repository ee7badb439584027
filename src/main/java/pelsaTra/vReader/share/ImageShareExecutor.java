/*
 * Shares a single image document by copying its bundled image into a fresh PNG in the cache
 * "shareable" folder. That file becomes the print or email task's attachment before the base
 * executor runs the task. Each call empties the folder first, so only the latest copy is kept
 * there.
 */
package pelsaTra.vReader.share;

import android.content.Context;
import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.component.pelsaTra_2;
import com.zalnolin.mobl.utils.StorageFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.VR2Document;
import pelsaTra.iface.vReader.VR2ImageDocument;

public class ImageShareExecutor extends TShareExecutor {

    public ImageShareExecutor(VR2Document document) {
        super(new ImagePrintTask(document), new ImageEmailTask(document));
    }

    @Override
    public void printExecute(Context activity) {
        // The attachment must be set before super.printExecute runs the task.
        printTask.attachment = makeAttachmentFile((VR2ImageDocument) printTask.document);
        super.printExecute(activity);
    }

    @Override
    public void emailExecute(Context activity) {
        emailTask.attachment = makeAttachmentFile((VR2ImageDocument) printTask.document);
        super.emailExecute(activity);
    }

    public File makeAttachmentFile(VR2ImageDocument document) {
        File cacheDir = FMSApplication.appContext().getCacheDir();
        File fileTempFolder = new File(cacheDir, "shareable");
        // The folder is emptied of earlier attachments, then made again.
        if (fileTempFolder.exists()) {
            StorageFactory.deleteFiles(fileTempFolder);
        }
        fileTempFolder.mkdirs();

        int id = document.imageId();
        String affintyBasePath = "";
        // The top byte of the id is compared with the image document type code. The path uses bits
        // 6 to 23 as a five-digit hex folder and the low six bits as a two-digit name. For id
        // 0x010012C5 this gives /images/0004b/05.
        if (id >> 24 == DocumentId.DocumentType.dtImage.code) {
            affintyBasePath = pelsaTra_2.getInstance().component.bundleURL().getPath() +
                    String.format("/images/%05x/%02x", ((0x000ffffc0) & id) >> 6, id & 0x3f);
        }

        // The copy is named from the full id in eight hex digits, so id 0x010012C5 gives
        // 010012c5.png.
        File fileNew = new File(fileTempFolder, String.format("%08x.png", id));
        try {
            // If the copy fails, the trace is printed and the File is still returned. A bundled
            // book's images are assets, read through the bundle's URL.
            ApplicationPDB.getInstance(FMSApplication.appContext()).saveFile(
                    MOBL.inputStreamForURL(Uri.fromFile(new File(affintyBasePath))), new FileOutputStream(fileNew));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileNew;
    }

}
