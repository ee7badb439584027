package com.zalnolin.jreader.editingTools;

import com.zalnolin.jreader.editingTools.controls.CommandManager;
import com.zalnolin.jreader.editingTools.figures.DrawingObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one page's figures in a file of the documents folder: the surface width and height they
 * were drawn on, then the figures (serialized). They are scaled to the surface that loads them.
 */
public class AnnotationMaster {

	private final File file;

	public AnnotationMaster(String folder, int pageNumber) {
		file = new File(folder, "annotations_page_" + pageNumber);
	}

	public void saveAnnotationsDrawings(CommandManager commandManager, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeInt(width);
			out.writeInt(height);
			out.writeObject(new ArrayList<DrawingObject>(commandManager.getCurrentStack()));
		} finally {
			out.close();
		}
	}

	public void deleteFiles() {
		file.delete();
	}

	/** The saved figures scaled to a width x height surface; none when nothing could be read. */
	@SuppressWarnings("unchecked")
	public List<DrawingObject> getAnnotationDrawings(int width, int height) {
		List<DrawingObject> figures = new ArrayList<DrawingObject>();
		if (!file.exists()) {
			return figures;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				int savedWidth = in.readInt();
				int savedHeight = in.readInt();
				figures = (List<DrawingObject>) in.readObject();
				if (savedWidth > 0 && savedHeight > 0 && (savedWidth != width || savedHeight != height)) {
					for (DrawingObject figure : figures) {
						figure.scale(0, 0, (float) width / savedWidth, (float) height / savedHeight);
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
		}
		return figures;
	}
}
