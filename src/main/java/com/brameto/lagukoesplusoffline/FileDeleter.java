package com.brameto.lagukoesplusoffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then tells the listener whether it is gone. */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface Listener
	{
		void onDeleted(boolean success);
	}
	private final Listener listener;

	public FileDeleter(Listener listener)
	{
		this.listener = listener;
	}
	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}
	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onDeleted(success);
	}
}
