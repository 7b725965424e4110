/*
 * Writes each SaveFileParam's body to a private file off the main thread, replacing any older
 * file, and sends the param's handler its code after each write.
 */
package ru.zenrenix.www.utils;

import android.os.AsyncTask;

import java.io.FileOutputStream;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.misc.SaveFileParam;

public class SaveFileAT extends AsyncTask<SaveFileParam, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(SaveFileParam...files) {
		boolean b = false;
		try
		{
			if (files != null && files.length > 0 && Core.getMainActivity() != null)
			{
				for (SaveFileParam file : files)
				{
					Core.getMainActivity().deleteFile(file.fileName);
					FileOutputStream fout = Core.getMainActivity().openFileOutput(file.fileName, 0);
					try
					{
						fout.write(file.body, 0, file.body.length);
						fout.flush();
					}
					finally
					{
						if (fout != null) fout.close();
					}
					if(file.handler != null)
						file.handler.sendEmptyMessage(file.code);
				}
				// True only when params were given, the main activity exists and every write
				// succeeded; the first exception skips the remaining files.
				b = true;
			}
		}
		catch (Exception e)
		{
			Logger.error(e);
			b = false;
		}
		return b;
	}

}
