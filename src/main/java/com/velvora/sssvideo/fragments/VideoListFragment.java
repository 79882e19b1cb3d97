/*
 * Shows a paged list of videos that can be sorted by hot or new, filtered by gender and anchor, or
 * switched to the user's favourites. initView sets up a RecyclerView adapter over myDatas and the
 * refresh layout. Every filter change goes through reloadData, which resets to page 1 and calls
 * initUi; initUi picks loadCollectList or loadNormalList from isCollect. A page-1 reply clears
 * myDatas, initData appends the parsed rows, and the adapter is told the inserted range. Load-more
 * raises currentPage before requesting, and a failed request lowers it again. The root view is
 * kept and reused when the view is recreated, so list and filter state outlive it.
 */
package com.velvora.sssvideo.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvora.sssvideo.R;
import com.velvora.sssvideo.activities.VideoDetailActivity;
import com.velvora.sssvideo.adapters.VideoListViewAdapter;
import com.velvora.sssvideo.entities.AnchorEntity;
import com.velvora.sssvideo.entities.VideoEntity;
import com.velvora.sssvideo.utils.ApiBaseModel;
import com.velvora.sssvideo.utils.ApiRequest;
import com.velvora.sssvideo.utils.ApiRequestInterface;
import com.velvora.sssvideo.utils.StorageUtil;
import com.velvora.sssvideo.utils.ToastUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class VideoListFragment extends Fragment {
    private static final String TAG = "VIDEO_LIST_FRAGMENT";

    /**
     * One-based page sent to the server; raised by load-more, reset to 1 by reloadData.
     */
    private int currentPage = 1;
    /**
     * Either "hot" or "new", set by selectSort and sent as the order parameter.
     */
    private String currentOrder = "hot";
    /**
     * Either "female" or "male" from the options menu; it is both the gender parameter and the key
     * into anchorTopList.
     */
    private String currentGender = "female";
    /**
     * Zero means all anchors, which matches the id 0 entry that initAnchorData puts first.
     */
    private int currentAnchorId = 0;

    /**
     * True while favourites are shown; in that mode the anchor button and the gender menu do
     * nothing, and any sort tap leaves the mode.
     */
    private Boolean isCollect = false;
    /**
     * Controls the full-screen overlay: it shows only until the first successful load after
     * reloadData, and later pages rely on the refresh layout's own spinner.
     */
    private Boolean alreadyLoaded = false;
    /**
     * Rows displayed by the adapter, which is handed this list in initView; each change here is
     * followed by a matching notifyItemRange call.
     */
    private List<VideoEntity> myDatas = new ArrayList<>();
    /**
     * Anchor lists cached per gender key; an empty list means that gender has not been fetched
     * yet.
     */
    private Map<String, List<AnchorEntity>> anchorTopList = new HashMap<>();
    private List<String> anchorListItems = new ArrayList<>();

    private VideoListViewAdapter videoListViewAdapter;

    private TextView selectSortHot;
    private TextView selectSortNew;
    private TextView selectCollect;
    private TextView selectAnchor;
    private TextView noResultTips;

    private RelativeLayout loadingWrap;
    private RefreshLayout myRefreshLayout;

    /**
     * Kept across onCreateView calls so the inflated hierarchy and its listeners are built only
     * once.
     */
    private View rootView;

    public static VideoListFragment newInstance() {
        return new VideoListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // A reused view may still be attached to its previous container, and Android throws
        // IllegalStateException when a view with a parent is added again, so it is detached first.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_video_list, container, false);
            // Needed for onCreateOptionsMenu to run and show the gender menu.
            setHasOptionsMenu(true);
            initView(rootView);
        }

        return rootView;
    }

    private void initView(View view) {
        Log.d(TAG, "i am used");
        loadingWrap = view.findViewById(R.id.loadingWrap);

        // Both gender keys are seeded because initAnchorData adds to get(currentGender) with no
        // null check.
        anchorTopList.put("female", new ArrayList<AnchorEntity>());
        anchorTopList.put("male", new ArrayList<AnchorEntity>());

        videoListViewAdapter = new VideoListViewAdapter(getContext(), myDatas);
        RecyclerView myRecyclerView = view.findViewById(R.id.rv1);
        myRecyclerView.setAdapter(videoListViewAdapter);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        videoListViewAdapter.setOnItemClickListener(new VideoListViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, VideoEntity data) {
                // Playback requires a stored token; without one only a toast is shown.
                Boolean ifLogin = !StorageUtil.getLocalToken(getContext()).equals("");
                if (!ifLogin) {
                    ToastUtil.toastAtCenter(getContext(), "请登录后观看视频");
                } else {
                    Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
                    intent.putExtra("str_id", data.getStrId());
                    startActivityForResult(intent, 5);
                }
            }
        });


        myRefreshLayout = view.findViewById(R.id.refreshLayout);
        // Pull-to-refresh goes back to page 1 through reloadData.
        myRefreshLayout.setOnRefreshListener(refreshlayout -> reloadData());
        // The page is raised before loading; both onFailure handlers lower it again, so a failed
        // page is retried next time.
        myRefreshLayout.setOnLoadMoreListener(refreshlayout -> {
            currentPage++;
            initUi();
        });

        noResultTips = view.findViewById(R.id.noResultTips);
        noResultTips.setVisibility(View.GONE);

        selectSortHot = view.findViewById(R.id.selectSortHot);
        selectSortNew = view.findViewById(R.id.selectSortNew);
        selectCollect = view.findViewById(R.id.selectCollect);
        selectAnchor = view.findViewById(R.id.selectAnchor);
        selectSortHot.setOnClickListener(v -> selectSort("hot", true));
        selectSortNew.setOnClickListener(v -> selectSort("new", true));
        selectCollect.setOnClickListener(v -> selectUserCollect());
        selectAnchor.setOnClickListener(v -> {
            // Anchor filtering applies only to the normal list, so the button is ignored in
            // favourites mode.
            if (!isCollect) {
                selectAAnchor();
            }
        });

        // Initial highlight matches the default currentOrder of "hot".
        selectSortHot.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        selectSortNew.setTextColor(getResources().getColor(R.color.colorTextMain2));

        initUi();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.video_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In favourites mode the menu does nothing. Otherwise any item resets the anchor filter
        // and label first, because anchor ids come from one gender's list.
        if (!isCollect) {
            currentAnchorId = 0;
            selectAnchor.setText("选择主播：全部");
            switch (item.getItemId()) {
                case R.id.videoMenuFirst:
                    currentGender = "female";
                    reloadData();
                    break;
                case R.id.videoMenuSecond:
                    currentGender = "male";
                    reloadData();
                    break;
            }
        }

        // Returns true for every item, including ones not handled below.
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Restarts from page 1 and lets the loading view show again. The empty-favourites tip is
     * hidden until a reply calls for it.
     */
    private void reloadData() {
        currentPage = 1;
        alreadyLoaded = false;
        noResultTips.setVisibility(View.GONE);
        initUi();
    }

    private void initUi() {
        if (isCollect) {
            loadCollectList();
        } else {
            loadNormalList();
        }
    }

    private void loadCollectList() {
        // Raw map because values mix an int page with the fixed size of 20; genRequestBody turns
        // it into the request body.
        Map params = new HashMap();
        params.put("page", currentPage);
        params.put("size", 20);
        // Shows the overlay only on the first load since the last reloadData.
        if (!this.alreadyLoaded) showLoading();

        final String token = StorageUtil.getLocalToken(getContext());

        ApiRequestInterface apiRequestService = ApiRequest.getApiRequestService();
        Call<ApiBaseModel> call = apiRequestService.userCollectVideoList(ApiRequest.genRequestBody(params), token);
        call.enqueue(new Callback<ApiBaseModel>() {
            @Override
            public void onResponse(@NonNull Call<ApiBaseModel> call, @NonNull Response<ApiBaseModel> response) {
                // An HTTP error status brings no body: it fails as a call with no response does.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Expects data.lists to be a JSON array; a reply without it throws here.
                JsonArray lists = response.body().data.getAsJsonObject().get("lists").getAsJsonArray();

                // Page 1 replaces the contents. The old size is read before clear so the removal
                // notice covers every old row: 20 old rows give removed 0 to 20, then the new rows
                // are inserted from 0.
                if (currentPage == 1) {
                    int myDatasSize = myDatas.size();
                    myDatas.clear();
                    videoListViewAdapter.notifyItemRangeRemoved(0, myDatasSize);

                    // Only the favourites list shows a tip for an empty first page; the normal
                    // list just stays empty.
                    if (lists.size() == 0) {
                        noResultTips.setText("暂时没有收藏视频哦~");
                        noResultTips.setVisibility(View.VISIBLE);
                    }
                }

                initData(lists);
                // The inserted range starts at the size after appending minus the count appended:
                // with 20 rows already shown and 20 new, the range starts at 20 with 20 items.
                videoListViewAdapter.notifyItemRangeInserted(myDatas.size() - lists.size(), lists.size());

                // Both are stopped because this reply may answer either a refresh or a load-more
                // gesture.
                myRefreshLayout.finishRefresh();
                myRefreshLayout.finishLoadMore();
                // Only the first success hides the overlay and sets the flag, so later pages never
                // show it.
                if (!alreadyLoaded) {
                    hideLoading();
                    alreadyLoaded = true;
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiBaseModel> call, @NonNull Throwable t) {
                ApiRequest.failed("user profile");
                // A failed load-more gives its page back, and both spinners stop.
                if (currentPage > 1) currentPage--;
                myRefreshLayout.finishRefresh();
                myRefreshLayout.finishLoadMore();
                // Hides the overlay even though alreadyLoaded stays false, so the next attempt
                // shows it again.
                hideLoading();
            }
        });
    }

    /**
     * Sends the gender, order and anchor filters; anchor_id 0 asks for all anchors.
     */
    private void loadNormalList() {
        Map params = new HashMap();
        params.put("page", currentPage);
        params.put("gender", currentGender);
        params.put("order", currentOrder);
        params.put("anchor_id", currentAnchorId);
        params.put("size", 20);

        if (!alreadyLoaded) showLoading();

        ApiRequestInterface apiRequestService = ApiRequest.getApiRequestService();
        // No token is passed, so this list loads whether or not the user is signed in.
        Call<ApiBaseModel> call = apiRequestService.videoList(ApiRequest.genRequestBody(params));
        call.enqueue(new Callback<ApiBaseModel>() {
            @Override
            public void onResponse(@NonNull Call<ApiBaseModel> call, @NonNull Response<ApiBaseModel> response) {
                // An HTTP error status brings no body: it fails as a call with no response does.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JsonArray lists = response.body().data.getAsJsonObject().get("lists").getAsJsonArray();

                if (currentPage == 1) {
                    int myDatasSize = myDatas.size();
                    myDatas.clear();
                    videoListViewAdapter.notifyItemRangeRemoved(0, myDatasSize);
                }
                initData(lists);
                videoListViewAdapter.notifyItemRangeInserted(myDatas.size() - lists.size(), lists.size());

                myRefreshLayout.finishRefresh();
                myRefreshLayout.finishLoadMore();
                if (!alreadyLoaded) {
                    hideLoading();
                    alreadyLoaded = true;
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiBaseModel> call, @NonNull Throwable t) {
                ApiRequest.failed("user profile");
                // A failed load-more gives its page back, and both spinners stop.
                if (currentPage > 1) currentPage--;
                myRefreshLayout.finishRefresh();
                myRefreshLayout.finishLoadMore();
                hideLoading();
            }
        });
    }

    /**
     * Appends one VideoEntity per row. Each row needs str_id, title, duration, q_cover and
     * publish_time as strings; q_cover becomes the cover image and publish_time the update date. A
     * missing key throws when its value is read.
     */
    private void initData(JsonArray lists) {
        for (int i = 0; i < lists.size(); i++) {
            JsonObject row = lists.get(i).getAsJsonObject();
            myDatas.add(new VideoEntity(
                    row.get("str_id").getAsString(),
                    row.get("title").getAsString(),
                    row.get("duration").getAsString(),
                    row.get("q_cover").getAsString(),
                    row.get("publish_time").getAsString()
            ));
        }
    }

    private void showLoading() {
        loadingWrap.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingWrap.setVisibility(View.GONE);
    }

    private void selectSort(String order, Boolean reloadData) {
        Log.d(TAG, "select sort");
        // Acts on a change of order or while in favourites: tapping the active sort in normal mode
        // does nothing, but tapping any sort in favourites returns to the normal list with that
        // order and reloads.
        if (!currentOrder.equals(order) || isCollect) {
            currentOrder = order;
            if (order.equals("hot")) {
                selectSortHot.setTextColor(getResources().getColor(R.color.colorTextPrimary));
                selectSortNew.setTextColor(getResources().getColor(R.color.colorTextMain2));
            } else {
                selectSortHot.setTextColor(getResources().getColor(R.color.colorTextMain2));
                selectSortNew.setTextColor(getResources().getColor(R.color.colorTextPrimary));
            }

            // Leaving favourites here is what re-enables the anchor button and the gender menu.
            isCollect = false;
            selectCollect.setTextColor(getResources().getColor(R.color.colorTextMain2));
            if (reloadData) reloadData();
        }
    }

    private void selectUserCollect() {
        // Favourites need a stored token. Tapping again while already in favourites changes
        // nothing and does not reload.
        Boolean ifLogin = !StorageUtil.getLocalToken(getContext()).equals("");
        if (!ifLogin) {
            ToastUtil.toastAtCenter(getContext(), "请先登录");
        } else if (!isCollect) {
            isCollect = true;
            selectCollect.setTextColor(getResources().getColor(R.color.colorTextPrimary));
            selectSortHot.setTextColor(getResources().getColor(R.color.colorTextMain2));
            selectSortNew.setTextColor(getResources().getColor(R.color.colorTextMain2));
            reloadData();
        }
    }

    private void selectAAnchor() {
        // Uses the cached list for the current gender and fetches it only when it is empty, so
        // each gender is requested at most once after a successful fetch.
        List<AnchorEntity> currentAnchorList = anchorTopList.get(currentGender);

        if (currentAnchorList == null || currentAnchorList.size() == 0) {
            showLoading();

            Map<String, String> params = new HashMap<String, String>();
            params.put("gender", currentGender);

            ApiRequestInterface apiRequestService = ApiRequest.getApiRequestService();
            Call<ApiBaseModel> call = apiRequestService.anchorTopList(ApiRequest.genRequestBody(params));
            call.enqueue(new Callback<ApiBaseModel>() {
                @Override
                public void onResponse(Call<ApiBaseModel> call, Response<ApiBaseModel> response) {
                    // An HTTP error status brings no body: it fails as a call with no response does.
                    if (response.body() == null) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    Log.d(TAG, "" + response.body().data);

                    JsonArray lists = response.body().data.getAsJsonObject().get("lists").getAsJsonArray();
                    // The total becomes the video count shown on the "all anchors" entry.
                    int total = response.body().data.getAsJsonObject().get("total").getAsInt();

                    // The dialog opens only after initAnchorData has filled the cache it reads
                    // from.
                    initAnchorData(lists, total);
                    showSelectAnchorDialog();

                    hideLoading();
                }

                @Override
                public void onFailure(Call<ApiBaseModel> call, Throwable t) {
                    ApiRequest.failed("user profile");
                    hideLoading();
                }
            });
        } else {
            showSelectAnchorDialog();
        }
    }

    /**
     * Puts an id 0 entry first, then appends the anchors in reply order. Dialog positions
     * therefore match list positions, and choosing position 0 sets currentAnchorId back to 0 for
     * all anchors.
     */
    private void initAnchorData(JsonArray lists, int total) {
        List<AnchorEntity> currentAnchorList = anchorTopList.get(currentGender);

        currentAnchorList.add(new AnchorEntity(0, "全部", total));

        for (int i = 0; i < lists.size(); i++) {
            JsonObject row = lists.get(i).getAsJsonObject();
            currentAnchorList.add(new AnchorEntity(
                    row.get("id").getAsInt(),
                    row.get("nickname").getAsString(),
                    row.get("video_num").getAsInt()
            ));
        }
    }

    private void showSelectAnchorDialog() {
        List<AnchorEntity> currentAnchorList = anchorTopList.get(currentGender);
        // Grown by one slot per anchor, so items[i] always matches currentAnchorList index i; the
        // click handler relies on this.
        String[] items = {};
        for (int i = 0; i < currentAnchorList.size(); i++) {
            AnchorEntity row = currentAnchorList.get(i);
            String str = row.getName() + " (" + row.getVideoNum() + "个视频)";
            items = Arrays.copyOf(items, items.length + 1);
            items[i] = str;
        }

        AlertDialog.Builder listDialog = new AlertDialog.Builder(getContext());
        listDialog.setTitle("热门主播列表");
        listDialog.setItems(items, (dialog, which) -> {
            // which is the tapped position in the same list; the id and label are set before
            // reloadData starts page 1 with the new filter.
            currentAnchorId = currentAnchorList.get(which).getId();
            selectAnchor.setText("选择主播：" + currentAnchorList.get(which).getName());
            this.reloadData();
        });
        listDialog.show();
    }
}
