/*
 * On click, hides the start page's popup by making it invisible, which keeps its layout space,
 * then starts the host's background task.
 */
package app.plugin;

import android.view.View;

import com.ralmezo.SMARTBT.R;

public final class PopupCloseListener implements View.OnClickListener{

	public final StartPage host;
	
	public PopupCloseListener(StartPage host) {
		this.host = host;
	}

	@Override
	public final void onClick(View v) {
		host.contentView.findViewById(R.id.page_popup).setVisibility(View.INVISIBLE);
		host.startBackgroundTask();
	}
}
