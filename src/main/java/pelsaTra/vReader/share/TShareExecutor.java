package pelsaTra.vReader.share;

import android.content.Context;

/**
 * Prepares a document's attachment and hands it to its print or email task.
 */
public abstract class TShareExecutor {
	protected PrintTask printTask;
	protected EmailTask emailTask;

	public TShareExecutor(PrintTask printTask, EmailTask emailTask) {
		this.printTask = printTask;
		this.emailTask = emailTask;
	}

	public void printExecute(Context activity) {
		printTask.execute(activity);
	}

	public void emailExecute(Context activity) {
		emailTask.execute(activity);
	}
}
