package app.res;

import com.quabevel.bingwanext.R;

// Layout resource ids, each the app's generated R value.
public abstract class LayoutIds
{
  public static int activityMain = R.layout.activity_main;
}
