/*
 * Shows the saved blood readings as a list grouped by day and offers a button to add a reading.
 * The view creates a HomePresenterImpl, which loads readings and passes header and reading rows to
 * onData, and calls onDelete when a deletion event arrives; onDestroyView releases it. The button
 * opens the reading form only when at least one Person is stored, otherwise it asks the host
 * activity to open person creation.
 */
package com.welravex.blood.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welravex.blood.R;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;

import java.util.List;

public class HomeFragment extends Fragment implements HomeView {
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private HomePresenterImpl presenter;
    private BloodAdapter adapter;

    /**
     * Retaining the instance keeps the fragment across configuration changes, and options-menu
     * callbacks are enabled. Each new view gets a new presenter and adapter.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        fragment.setRetainInstance(true);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(v -> fab());
        // Constructing the presenter registers it on the event bus; onData then fills the list
        // straight away.
        presenter = new HomePresenterImpl(this);
        presenter.onData();
    }

    public void fab() {
        // findFirst returns null when no Person is stored, which sends the user to create one
        // first.
        Person person = ObjectBox.boxStore.boxFor(Person.class).query().build().findFirst();
        if (person != null) {
            startActivity(new Intent(getActivity(), BloodCreateActivity.class));
        } else {
            ((MainActivity) getActivity()).openCreate();
        }
    }

    @Override
    public void onDelete(String uuid) {
        // The adapter updates its rows for the deleted uuid; the list is then shown only while it
        // still has items.
        adapter.updateGroupWhenDeleteItem(uuid);
        if (adapter.getItemCount() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onData(List<Object> dataList) {
        // Hidden first and shown again only if the new adapter has rows, so an empty result leaves
        // the list gone.
        recyclerView.setVisibility(View.GONE);
        adapter = new BloodAdapter(getActivity(), dataList);
        recyclerView.setAdapter(adapter);
        if (adapter.getItemCount() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        // The previous load's scroll listener is dropped, so only one runs. Any vertical scroll
        // hides the button, and it shows again once scrolling stops.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // && binds tighter than ||, so a downward scroll always hides the button and an
                // upward one hides it only while it is shown.
                if (dy > 0 || dy < 0 && fab.isShown())
                    fab.hide();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    fab.show();
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Unregisters the presenter from the bus before the view is destroyed, so events stop
        // reaching a dead view; onViewCreated makes a new one.
        presenter.onDestroy();
        super.onDestroyView();
    }
}
