/*
 * Shows one organ's images in a grid, and a tap opens GalleryActivity at the tapped image. The
 * images reach the gallery through SpeciesManager's temporary storage rather than the intent.
 * Title and subtitle come from the host SpeciesDetailsActivity.
 */
package org.valdelor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.valdelor.Adapters.ImageGridAdapter;
import org.valdelor.Managers.SpeciesManager;
import org.valdelor.Models.Species;

public class SpeciesDetailsOrganFragment extends Fragment
{

    private GridView grid;
    private List<Species.Image> imagesList;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // "imglist" is set by SpeciesDetailsActivity.setupViewPager. With no arguments at all, the
        // grid starts with an empty list.
        Bundle extras = getArguments();
        if (extras != null)
        {
            imagesList = extras.getParcelableArrayList("imglist");
        }
        else
        {
            imagesList = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_species_details_organ, container, false);

        grid = (GridView) view.findViewById(R.id.grid);

        ImageGridAdapter adapter = new ImageGridAdapter(getActivity(), R.layout.item_dialog_grid_gallery, imagesList);

        grid.setAdapter(adapter);

        grid.setOnItemClickListener(new GridView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A new Gson is created per tap only to serialise the "images" extra below.
                Gson gson = new Gson();

                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                // the images themselves are handed over through temporary storage
                SpeciesManager.saveTmpSpeciesImages(getActivity(), imagesList);
                // This extra is always the JSON of an empty list. The saving call above must
                // therefore happen before startActivity.
                intent.putExtra("images", gson.toJson(new ArrayList<>()));
                // The tapped cell's position becomes the gallery's starting image.
                intent.putExtra("start_pos", position);
                // The cast requires the host activity to be SpeciesDetailsActivity. Null names
                // become "" before being put into the intent.
                String name = ((SpeciesDetailsActivity) getActivity()).getSpeciesName();
                if (name == null)
                {
                    name = "";
                }
                String commonname = ((SpeciesDetailsActivity) getActivity()).getSpeciesCommonName();
                if (commonname == null)
                {
                    commonname = "";
                }
                intent.putExtra("title", name);
                intent.putExtra("subtitle", commonname);
                intent.putExtra("updatable", true);
                getActivity().startActivity(intent);
            }
        });
        return view;
    }
}
