/*
 * Shows a list of ValuesScope entries as rows, each with a read-only name field and a checkbox,
 * and keeps each entry's selected flag in step with its checkbox. The constructor copies the given
 * list into its own ArrayList, so later changes to the caller's list do not reach the adapter. On
 * each checkbox click, a registered ConfigurationClickedListener is asked about the change and can
 * veto a check.
 */
package de.talrolor.hawe.econtrol.XMLConfiguration;

import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.ValuesScope;

import java.util.ArrayList;
import java.util.List;

public class ScopeListAdapter extends RecyclerView.Adapter<ScopeListAdapter.ViewHolder> {

    public ConfigurationClickedListener mConfigClickedListener;
    ArrayList<ValuesScope> values;
    private List<String> valueslist;

    public ScopeListAdapter(List<ValuesScope> myValueslist) {
        values = new ArrayList<>(myValueslist);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.scope_list_item, parent, false);
        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.bindData(values.get(position));
        // TYPE_NULL stops the name field from opening a soft keyboard, so the name shows but
        // cannot be typed over.
        holder.txtHeader.setInputType(InputType.TYPE_NULL);
        // Remove the listener temporarily so isChecked's value does not cause your On Checked Change Listener
        // to invoke the associated logic
        holder.mCheckbox.setOnCheckedChangeListener(null);
        holder.mCheckbox.setChecked(values.get(position).isSelected());
        // Reassign the listener to the checkbox.
        holder.mCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is looked up when the event fires rather than taken from the
                // bind-time value, so the flag lands on the row the holder shows now.
                values.get(holder.getAdapterPosition()).setSelected(isChecked);
            }
        });
        holder.txtHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.requestFocus();
            }
        });

        holder.mCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mConfigClickedListener != null) {
                    // The checkbox toggles and fires the checked-change listener before this click
                    // handler runs, so isChecked() is already the new state. A false answer to a
                    // check unchecks the box, which goes through that listener again and stores
                    // false.
                    if (mConfigClickedListener.onConfigurationClicked(values.get(position).getNameValue(), holder.mCheckbox.isChecked()) == false)
                        if (holder.mCheckbox.isChecked())
                            holder.mCheckbox.setChecked(false);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    public void setConfigClickedListener(ConfigurationClickedListener listener) {
        this.mConfigClickedListener = listener;
    }

    /**
     * Returning false rejects a check; when unchecking, the answer is ignored.
     */
    public interface ConfigurationClickedListener {
        Boolean onConfigurationClicked(String name, Boolean checked);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        public TextView txtHeader;

        public CheckBox mCheckbox;

        public ViewHolder(View v) {
            super(v);
            layout = v;
            // The name view is cast to EditText, so the layout must define it as one.
            txtHeader = (EditText) v.findViewById(R.id.configuration_name_view);

            mCheckbox = (CheckBox) itemView.findViewById(R.id.checkBox);
        }

        public void bindData(ValuesScope value) {
            txtHeader.setText(value.getNameValue());
        }
    }

}
