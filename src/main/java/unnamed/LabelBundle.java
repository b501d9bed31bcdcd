/*
 * Loads a UTF-8 resource of newline-separated labels into a static singleton and serves them by
 * zero-based index. setLanguage builds the resource path from a language code and replaces the
 * singleton; getLabel reads from it. The constructor falls back to the English file when the
 * requested one is missing. A bad index or a missing singleton yields an error string instead of
 * an exception.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * This is the LabelBundle class. It holds all of the application's labels.
 */
public final class LabelBundle
{
	private static LabelBundle instance = null;

	private static String currentLanguage = "";

	private Vector labels = new Vector();

	private static void setLanguage(String lang) {
		if (lang != currentLanguage) {
			System.out.println("Setting labels to:" + lang);
			// For example, lang "de" becomes "/lang/Engine_DE.csv".
			instance = new LabelBundle("/lang/Engine_"+lang.toUpperCase()+".csv");
			currentLanguage = lang;
		}
	}

	private String labelAt(int pos) {
		/* little utility to avoid array out of bound's */
		if ( pos>=0 && pos<labels.size() ) {
			return (String)labels.elementAt(pos);
		}
		return "Label error:" + pos;
	}


	public static String getLabel(int pos) {
		if ( instance != null ) {
			return instance.labelAt(pos);
		}
		return "Init Error";
	}

	private LabelBundle(String filename) {
		InputStream is = null;
		try	{
			is = this.getClass().getResourceAsStream(filename);
		}
		catch(Exception e) {
			e.printStackTrace();
			DeviceUtil.showError(e);
		}
		// Covers both a resource that is not found and a lookup that threw.
		if(is == null){
			is = this.getClass().getResourceAsStream("/lang/Engine_EN.csv");
		}
		if(is != null){
			loadLabels(is);
		}
	}

	private void loadLabels(InputStream is) {
		try {
			InputStreamReader isr = new InputStreamReader(is,"UTF-8");
			int c = 0;
			int index=0;
			StringBuffer buf = new StringBuffer();
			do {
				c = isr.read();
				// A carriage return before the 0x0A stays part of the label.
				if ( c != 0x0A ) {
					buf.append((char)c);
				}
				else {
					// setSize grows the vector so setElementAt is in range; the first line becomes
					// element 0, the second element 1, and so on.
					labels.setSize(index+1);
					labels.setElementAt(buf.toString(),index++);
					buf.setLength(0);
				}
			} while (c!=-1);
			isr.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			DeviceUtil.showError(e);
		}
	}
}
