package elvora.com.cracknel.listeners;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once the last visible row comes within VISIBLE_THRESHOLD rows of the end of the
 * list, once per growth of the list.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 2;
    private final LinearLayoutManager layoutManager;
    /** The item count when onLoadMore was last called; -1 before the first call. */
    private int requestedAtCount = -1;
    private int page = 0;

    public EndlessRecyclerOnScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = (LinearLayoutManager) layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        if (totalItemCount > requestedAtCount
                && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount - 1) {
            requestedAtCount = totalItemCount;
            onLoadMore(++page, totalItemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
