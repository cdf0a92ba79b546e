/*
 * Shows projects in a sectioned RecyclerView. Each section is one category from the first
 * project's category list, and each row is a project whose category keys contain that section's
 * id. The current selection lives in choice. Tapping a card goes through onChange, which tells
 * MainActivity when that is the context and then calls refill, which rebuilds projects and
 * sections and redraws every row. When the first project has no categories, manageEmptySection
 * gives every project one default category, so all rows fall into a single section. Each project
 * with partners gets a button that opens a dialog of partner entries, and choosing one opens its
 * URL.
 */
package org.valdelor.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.valdelor.MainActivity;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Models.Project;
import org.valdelor.R;

public class ProjectsAdapter extends SectionedRecyclerViewAdapter<ProjectsAdapter.ViewHolder> {

    /**
     * Used for colors, strings, starting activities and the MainActivity callback in onChange.
     */
    private Context context;
    /**
     * Rows are read from this list, and refill clears and refills this same list object rather
     * than replacing it once it is set.
     */
    private List<Project> projects;

    /**
     * Id of the highlighted project; it defaults to the first project's id when no selection is
     * given and the list is not empty.
     */
    private String choice;
    /**
     * Taken from the first project's categories, so every section header and filter id comes from
     * that one project.
     */
    private List<ProjectManager.CategorieJSON> sections;

    /**
     * Defaults must be applied before sections are read, because the default category is stored on
     * the projects themselves and sections are taken from projects.get(0). With a null or empty
     * list, sections stays an empty list and the adapter shows nothing.
     */
    public ProjectsAdapter(Context context, List<Project> projects, String selectedProject) {
        this.context = context;
        this.projects = projects;

        manageEmptySection();

        this.choice = selectedProject;
        sections = new ArrayList<>();

        if (this.projects != null && !this.projects.isEmpty() && this.projects.size()>0) {
            if (choice == null) { choice = this.projects.get(0).getId(); }
            sections = this.projects.get(0).getCategories();
        }
    }

    /**
     * Looks only at the first project. If its categories are null or empty, every project gets a
     * new one-element category list holding the default id with an empty name, plus a matching key
     * list. As a result getSectionItems puts all projects in section 0 and the header shows empty
     * text. If the first project has categories, no project is changed, even ones without any.
     */
    private void manageEmptySection() {
        if(projects != null && projects.size()>0 && (projects.get(0).getCategories() == null || projects.get(0).getCategories().isEmpty())) {

            for(Project p: projects) {
                ProjectManager.CategorieJSON c = new ProjectManager.CategorieJSON(ProjectsAdapter.DEFAULT_SECTION_ID, "");
                List<ProjectManager.CategorieJSON> cl = new ArrayList<>();
                cl.add(c);

                List<String> s = new ArrayList<>();
                s.add(ProjectsAdapter.DEFAULT_SECTION_ID);

                p.setCategories(cl);
                p.setCategoriesKeys(s);
            }
        }
    }

    /**
     * Id shared by the default category and every project's key list, which is what makes them
     * match in getSectionItems.
     */
    private static final String DEFAULT_SECTION_ID = "id";

    @Override
    public int getSectionCount() {
        return sections != null ? sections.size() : 0;
    }

    @Override
    public int getItemCount(int section) {
        // Each call builds a fresh filtered list, so this scans all projects twice per call.
        return getSectionItems(section) != null ? getSectionItems(section).size() : 0;
    }

    /**
     * Rebuilds a section's rows on every call by scanning projects in list order and keeping those
     * whose key list contains the section's id; projects with a null key list never appear. A
     * section index beyond sections leaves the empty id in place. Example: sections [a, b] with P1
     * keys [a] and P2 keys [a, b] give section 0 = [P1, P2] and section 1 = [P2]; a project listed
     * under several sections appears once in each.
     */
    private List<Project> getSectionItems(int section) {

        String id = "";
        List<Project> items = new ArrayList<>();

        if (sections.size() > section) {
            id = sections.get(section).id;
        }

        for (Project p : projects) {
            if (p.getCategoriesKeys() != null && p.getCategoriesKeys().contains(id)){
                items.add(p);
            }
        }

        return items;
    }

    @Override
    public void onBindHeaderViewHolder(final ViewHolder holder, int section) {
        // Only the header layout holds the subheader view, so the null check covers holders that
        // lack it.
        if (sections != null && sections.size() > section) {
            if (holder.txtSubHeader != null) {
                holder.txtSubHeader.setText(sections.get(section).name);
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int section, int relativePosition, int absolutePosition) {

        // Positions are checked against the freshly filtered section list before any item is read
        // from it.
        if (sections != null && sections.size() > section && getSectionItems(section) != null && getSectionItems(section).size() > relativePosition) {

            final Project p = getSectionItems(section).get(relativePosition);

            holder.name.setText(p.getName());
            holder.description.setText(p.getDescription());
            setSpeciesText(holder.species, p.getSpeciesNumber());
            setImagesText(holder.images, p.getImagesNumber());
            // Set before the selection branch so that a recycled holder that was highlighted loses
            // the darker description color; only the selected branch overrides it.
            holder.description.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

            // choice is not null here once any project exists, since both the constructor and
            // refill default it to the first project's id.
            if (choice.equals(p.getId())) {
                holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));

                setTextColor(holder, ContextCompat.getColor(context, R.color.textColorSecondary));

                holder.description.setTextColor(ContextCompat.getColor(context, R.color.colorAccentDarker));
            }
            else {
                holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.cardview_light_background));

                setTextColor(holder, ContextCompat.getColor(context, R.color.textColorPrimary));
            }

            // Tapping any card, even the selected one, goes through onChange, which rebuilds the
            // list and redraws every row.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChange(p.getId());
                }
            });

            // Partner views are reset on every bind because holders are recycled; without this, a
            // row without partners could keep the button and listener of a previous row.
            holder.llPartners.setEnabled(false);
            holder.llPartners.setOnClickListener(null);
            holder.btnPartners.setVisibility(View.GONE);

            if (p.getPartners() != null && p.getPartners().size() > 0) {

                    // Four parallel lists with one entry per partner in the same order, so the
                    // dialog's position index picks the matching URL. Null fields become empty
                    // strings so the lists stay aligned.
                    final List<String> names = new ArrayList<>();
                    final List<String> logos = new ArrayList<>();
                    final List<String> descriptions = new ArrayList<>();
                    final List<String> urls = new ArrayList<>();

                    for (ProjectManager.PartnerJSON partner : p.getPartners()) {
                        String n = partner.name != null ? partner.name : "";
                        String l = partner.logo != null ? partner.logo : "";
                        String d = partner.description != null ? partner.description : "";
                        String s = partner.url != null ? partner.url : "";

                        names.add(n);
                        logos.add(l);
                        descriptions.add(d);
                        urls.add(s);
                    }

                    holder.btnPartners.setVisibility(View.VISIBLE);
                    holder.btnPartners.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The adapter is built on each click from the lists captured at bind
                            // time.
                            ListAdapter adapter = new ArrayAdapterWithIconDesc(context, names, logos, descriptions, urls);

                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.more_info)
                                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Entries with an empty URL do nothing when chosen.
                                            if (which < urls.size() && urls.get(which) != null && urls.get(which).length() > 0) {
                                                try {
                                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                                    i.setData(Uri.parse(urls.get(which)));
                                                    context.startActivity(i);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    })

                                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        // Empty handler: the button only closes the dialog, which
                                        // AlertDialog does on its own.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                        }
                    });
            }

        }
    }

    @Override
    public ProjectsAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // VIEW_TYPE_HEADER comes from the sectioned base adapter; header rows get the subheader
        // layout and all other rows get the project card layout.
        final View v = LayoutInflater.from(parent.getContext()).inflate(viewType == VIEW_TYPE_HEADER ? R.layout.item_project_header : R.layout.item_project, parent, false);
        return new ProjectsAdapter.ViewHolder(v);
    }

    /**
     * One holder class serves both layouts, so lookups for views absent from the inflated layout
     * return null. Header binding only touches txtSubHeader, and item binding only touches the
     * card views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View view;

        public CardView cardview;
        public View container;
        public TextView txtSubHeader;
        public TextView name;
        public TextView description;
        public TextView species;
        public TextView images;

        public ImageButton btnPartners;
        public View llPartners;

        public ViewHolder(final View v) {
            super(v);

            view = v;

            cardview = (CardView) v.findViewById(R.id.card_view_project);
            container = v.findViewById(R.id.card_view_project_container);
            name = (TextView) v.findViewById(R.id.name_project);
            description = (TextView) v.findViewById(R.id.description_project);
            species = (TextView) v.findViewById(R.id.species_project);
            images = (TextView) v.findViewById(R.id.images_project);

            btnPartners = (ImageButton) v.findViewById(R.id.btn_partners);
            llPartners = v.findViewById(R.id.ll_partners);

            txtSubHeader = (TextView) v.findViewById(R.id.txt_subheader);
        }
    }

    /**
     * The description is left out because its color is chosen separately in onBindViewHolder.
     */
    private void setTextColor(ViewHolder holder, int color) {
        holder.name.setTextColor(color);
        holder.species.setTextColor(color);
        holder.images.setTextColor(color);
    }

    /**
     * A count of zero hides the view with INVISIBLE, keeping its space in the layout, while the
     * text is still set. Counts below 2 use the singular string, so 0 and 1 read as singular and 3
     * as plural. The text goes through Html.fromHtml so the string resources may contain markup;
     * if parsing throws, the same text is set as plain text.
     */
    private void setSpeciesText(TextView txtSpecies, int count) {
        if (count == 0) {
            txtSpecies.setVisibility(View.INVISIBLE);
        } else {
            txtSpecies.setVisibility(View.VISIBLE);
        }

        String value = context.getString(R.string.species_plur);
        if (count < 2) {
            value = context.getString(R.string.species);
        }

        try {
            txtSpecies.setText(Html.fromHtml(Integer.toString(count) + " " + value));
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
            txtSpecies.setText(Integer.toString(count) + " " + value);
        }
    }

    /**
     * Follows the same rules as setSpeciesText, using the picture strings.
     */
    private void setImagesText(TextView txtImages, int count) {
        if (count == 0) {
            txtImages.setVisibility(View.INVISIBLE);
        } else {
            txtImages.setVisibility(View.VISIBLE);
        }

        String value = context.getString(R.string.pictures);
        if (count < 2) {
            value = context.getString(R.string.picture);
        }

        try {
            txtImages.setText(Html.fromHtml(Integer.toString(count) + " " + value));
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
            txtImages.setText(Integer.toString(count) + " " + value);
        }
    }

    /**
     * (Re)Fill the adaptator with a (new) list of project
     *
     * @param projects :          list of new projects
     * @param selectedProject : id of the new selected project
     */
    public void refill(List<Project> projects, String selectedProject) {
        this.choice = selectedProject;

        // copy first: the given list may be this.projects itself
        List<Project> newProjects = new ArrayList<>(projects);
        if (this.projects == null) { this.projects = new ArrayList<>(); }
        this.projects.clear();
        this.projects.addAll(newProjects);
        manageEmptySection();

        sections = new ArrayList<>();
        if (this.projects != null && !this.projects.isEmpty() && this.projects.size()>0) {
            // As in the constructor, with no selection given, the first project becomes the choice.
            if (choice == null) { choice = this.projects.get(0).getId(); }
            sections = this.projects.get(0).getCategories();
        }

        notifyDataSetChanged();
    }

    /**
     * Finds the project with the given id, keeping the last match if several share it, and passes
     * it to MainActivity, which receives null when no id matches. Passing this.projects to refill
     * relies on refill copying the list before clearing it. The rebuild then redraws every row
     * with the new highlight.
     */
    public void onChange(String projectId) {
        this.choice = projectId;
        if (context instanceof MainActivity) {
            Project project = null;

            for(Project p: projects) {
                if(p.getId().equals(projectId)) {
                    project = p;
                }
            }

            ((MainActivity) context).selectProject(project);
        }

        this.refill(this.projects, projectId);
    }
}
