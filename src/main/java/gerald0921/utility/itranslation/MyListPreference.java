package gerald0921.utility.itranslation;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The on / off list of a speech setting; Speaker sets its value and summary once the engine is
 * ready.
 */
public class MyListPreference extends ListPreference {
  /**
   * Inflating from the preferences XML calls this (Context, AttributeSet) constructor.
   */
  public MyListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
