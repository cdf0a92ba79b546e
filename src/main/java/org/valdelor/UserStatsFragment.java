/*
 * Shows the user's contribution statistics for all time and for a recent period (last_time_slice).
 * Creating the view or pulling to refresh calls load, which starts GetUserStatsTask when a
 * connection exists. The task calls back onGetUserStats, which stops the spinner, fills the
 * numbers and lights badge icons for thresholds reached. The stats container stays hidden until
 * the first callback.
 */
package org.valdelor;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.valdelor.Interfaces.UserStatsListener;
import org.valdelor.Models.UserStats;
import org.valdelor.Tasks.GetUserStatsTask;
import org.valdelor.Utils.ServiceHelper;

public class UserStatsFragment extends Fragment implements UserStatsListener
{
    private TextView rank1;
    private TextView rank2;
    private TextView obs1;
    private TextView obs2;
    private TextView images1;
    private TextView images2;
    private TextView validated1;
    private TextView validated2;
    private TextView flowers1;
    private TextView flowers2;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View container;
    private View view;

    /**
     * Ascending thresholds for all-time observations, paired by index with badgesIconsAll.
     */
    private int[] badgesAll = {10, 50, 100, 500, 1000};
    private int[] badgesIconsAll = {R.id.level1, R.id.level2, R.id.level3, R.id.level4, R.id.level5};
    /**
     * Ascending thresholds for last_time_slice observations, paired by index with
     * badgesIconsLast45days.
     */
    private int[] badgesLast45days = {2, 5, 10, 50, 100};
    private int[] badgesIconsLast45days = {R.id.level_icon1, R.id.level_icon2, R.id.level_icon3, R.id.level_icon4, R.id.level_icon5};



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_user_stats, container, false);
        this.container = view.findViewById(R.id.stats_container);
        // Revealed only in onGetUserStats, which does so even when the stats are null.
        this.container.setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipt_to_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A pull starts a fresh load. Its spinner is cleared by the callback or by the
                // no-connection branch.
                load();
            }
        });

        rank1 = (TextView) view.findViewById(R.id.rank1_value);
        rank2 = (TextView) view.findViewById(R.id.rank2_value);

        obs1 = (TextView) view.findViewById(R.id.observations1);
        obs2 = (TextView) view.findViewById(R.id.observations2);

        images1 = (TextView) view.findViewById(R.id.images1);
        images2 = (TextView) view.findViewById(R.id.images2);

        validated1 = (TextView) view.findViewById(R.id.validated1);
        validated2 = (TextView) view.findViewById(R.id.validated2);

        flowers1 = (TextView) view.findViewById(R.id.flowers1);
        flowers2 = (TextView) view.findViewById(R.id.flowers2);

        load();

        return view;
    }

    public void load()
    {
        if (ServiceHelper.hasConnexion(getActivity()))
        {
            // The spinner change is queued on the layout's thread. onGetUserStats clears it again.
            swipeRefreshLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });

            GetUserStatsTask task = new GetUserStatsTask(getContext(), this);
            // From Honeycomb on, execute would run the task on the serial executor, so the thread
            // pool is used to avoid waiting behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                task.execute();
            }

        }
        else
        {
            swipeRefreshLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            // Without a connection no task starts, the spinner is stopped and a long toast is
            // shown. The container keeps its current visibility.
            Toast.makeText(getContext().getApplicationContext(),
                    getString(R.string.connection_needed), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onGetUserStats(UserStats stats)
    {

        // Stops the spinner whatever the result, including null stats.
        swipeRefreshLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Null stats leave all texts and badges as they were, but the container below is still
        // shown.
        if (stats != null)
        {
            rank1.setText(String.format(Locale.getDefault(), "%d", stats.all.rank));
            rank2.setText(String.format(Locale.getDefault(), "%d", stats.last_time_slice.rank));

            int nbObs1 = stats.all.contributed;
            obs1.setText(String.format(Locale.getDefault(), "%d", nbObs1));
            // Badge checks start at index 0, the lowest threshold.
            initBadgesAll(nbObs1, 0);
            
            int nbObs2 = stats.last_time_slice.contributed;
            obs2.setText(String.format(Locale.getDefault(), "%d", nbObs2));
            initBadgesLast45days(nbObs2, 0);

            images1.setText(String.format(Locale.getDefault(), "%d", stats.all.images));
            images2.setText(String.format(Locale.getDefault(), "%d", stats.last_time_slice.images));

            validated1.setText(String.format(Locale.getDefault(), "%d", stats.all.valid_images));
            validated2.setText(String.format(Locale.getDefault(), "%d", stats.last_time_slice.valid_images));

            flowers1.setText(String.format(Locale.getDefault(), "%d", stats.all.flowers));
            flowers2.setText(String.format(Locale.getDefault(), "%d", stats.last_time_slice.flowers));
        }


        container.setVisibility(View.VISIBLE);
    }

    /**
     * Lights each icon whose threshold is met, in order, and stops at the first one not met. For
     * example, 120 observations reach 10, 50 and 100, so level1 to level3 are lit and recursion
     * stops at 500. Icons already lit are never reset.
     */
    private void initBadgesAll(int nbObs, int index)
    {
        if (index < badgesAll.length && nbObs >= badgesAll[index])
        {
            ImageView image = (ImageView) view.findViewById(badgesIconsAll[index]);
            image.setImageResource(R.drawable.valdelor);
            initBadgesAll(nbObs, index + 1);
        }
    }

    /**
     * Same walk over the recent thresholds. For example, 7 observations reach 2 and 5, lighting
     * level_icon1 and level_icon2, and recursion stops at 10.
     */
    private void initBadgesLast45days(int nbObs, int index)
    {
        if (index < badgesLast45days.length && nbObs >= badgesLast45days[index])
        {
            ImageView image = (ImageView) view.findViewById(badgesIconsLast45days[index]);
            image.setImageResource(R.drawable.valdelor);
            initBadgesLast45days(nbObs, index + 1);
        }
    }
}
