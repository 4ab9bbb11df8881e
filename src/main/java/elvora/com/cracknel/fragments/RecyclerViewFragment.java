package elvora.com.cracknel.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import elvora.com.cracknel.MyApplication;
import elvora.com.cracknel.activities.AbstractActivity;
import elvora.com.cracknel.helpers.broadcasts.BroadcastRegistrator;

/**
 * Base of the list screens: inflates getLayoutId() with a RecyclerView, routes clicks of
 * registered views to onViewClicked and reports the network state through onlineStateChanged.
 */
public abstract class RecyclerViewFragment extends Fragment {
    private View rootView;
    private RecyclerView recyclerView;
    /** Kept after detach, so late callbacks still have a context. */
    private Context lastContext;

    private final BroadcastRegistrator connectivityReceiver = new BroadcastRegistrator() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky state delivered on registering is already reported by onStart.
            if (!isInitialStickyBroadcast()) {
                onlineStateChanged(MyApplication.getInstance().isConnectedToNetwork());
            }
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onViewClicked(view);
        }
    };

    protected abstract int getLayoutId();

    protected abstract int getRecyclerViewId();

    protected RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getLastContext());
    }

    /** Called from onCreateView once the RecyclerView has its layout manager. */
    protected void onRecyclerViewCreated(Bundle savedInstanceState) {
    }

    protected void onViewClicked(View view) {
    }

    /** Called when the screen starts and on every connectivity change. */
    protected void onlineStateChanged(boolean online) {
    }

    /** True: the activity title becomes the "TITLE_KEY" argument. */
    protected boolean changesActivityTitle() {
        return false;
    }

    /** True when the back press was consumed. */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        lastContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        recyclerView = rootView.findViewById(getRecyclerViewId());
        recyclerView.setLayoutManager(getLayoutManager());
        onRecyclerViewCreated(savedInstanceState);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        connectivityReceiver.register(getLastContext(), ConnectivityManager.CONNECTIVITY_ACTION);
        onlineStateChanged(MyApplication.getInstance().isConnectedToNetwork());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (changesActivityTitle()) {
            getLastActivity().setTitle(getArguments().getString("TITLE_KEY"));
        }
    }

    @Override
    public void onStop() {
        connectivityReceiver.unregister(getLastContext());
        super.onStop();
    }

    public Context getLastContext() {
        return lastContext;
    }

    public AbstractActivity getLastActivity() {
        return (AbstractActivity) lastContext;
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    protected void setAdapter(RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
    }

    protected void registerClickableViews(View... views) {
        for (View view : views) {
            view.setOnClickListener(clickListener);
        }
    }
}
