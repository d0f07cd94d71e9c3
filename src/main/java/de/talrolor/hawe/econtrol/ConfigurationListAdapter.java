/*
 * Displays saved valve configurations in a RecyclerView whose rows each hold a name field, a
 * share-by-email button and a delete button. The adapter keeps its own list of configurations and
 * a single edit-mode flag, and onBindViewHolder uses that flag to choose which listeners each row
 * gets. In view mode, tapping the name reports onConfigurationClicked and the email button reports
 * onShareEmailClicked through ConfigurationClickedListener. In edit mode, the delete button and
 * every change to the name text are reported through ConfigurationEdittedListener. updateData and
 * enableEditMode both rebind every row, so a mode switch reaches rows already on screen.
 */
package de.talrolor.hawe.econtrol;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationListAdapter extends RecyclerView.Adapter {
    /**
     * Receives view-mode row actions; it is called only while edit mode is off, with the
     * configuration at the row's current adapter position.
     */
    public interface ConfigurationClickedListener {
        void onConfigurationClicked(ValveConfiguration config);

        void onShareEmailClicked(ValveConfiguration config);
    }

    /**
     * Receives edit-mode row actions; it is called only while edit mode is on.
     */
    public interface ConfigurationEdittedListener {
        void onDeleteConfig(ValveConfiguration config);

        void onConfigNameChanged(ValveConfiguration config, String newName);
    }

    /**
     * Wraps one inflated row and switches it between a read-only state and an editable state; the
     * adapter sets its listeners again on every bind.
     */
    static class ConfigurationViewHolder extends RecyclerView.ViewHolder {
        interface OnConfigClickListener {
            void onClickConfig();
        }

        private View mItemView;
        private EditText mNameView;
        private ImageButton mEmailButton;
        private ImageButton mDeleteButton;
        private ValveConfiguration mValveConfig;
        private ConfigurationViewHolder.OnConfigClickListener mOnConfigClickListener;
        /**
         * Fixed at construction; when false, the email button stays GONE whatever setEditable is
         * later given.
         */
        private boolean mShowEmailButton;
        /**
         * The last watcher passed to addOnTextChangedListener, kept so the next bind can detach it
         * before it sets a new name.
         */
        private TextWatcher mTextWatcher;

        public ConfigurationViewHolder(View itemView, boolean showEmailButton) {
            super(itemView);
            mItemView = itemView;
            mNameView = (EditText) itemView.findViewById(R.id.configuration_name_view);
            mEmailButton = (ImageButton) itemView.findViewById(R.id.share_email_button);
            mDeleteButton = (ImageButton) itemView.findViewById(R.id.delete_config_button);

            mShowEmailButton = showEmailButton;
            showEmailButton(showEmailButton);
        }

        public void setConfig(ValveConfiguration config) {
            mValveConfig = config;
            mNameView.setText(mValveConfig.getName());
        }

        private void showEmailButton(boolean show) {
            if (show) {
                mEmailButton.setVisibility(View.VISIBLE);
            } else {
                mEmailButton.setVisibility(View.GONE);
            }
        }

        public void setFont(Typeface typeface) {
            mNameView.setTypeface(typeface);
        }

        /**
         * A tap that moves focus into the name field fires the callback through the focus
         * listener, and a plain click fires it through the click listener, so either path counts
         * as choosing the row.
         */
        public void setOnClickListener(ConfigurationViewHolder.OnConfigClickListener listener) {
            if (listener == null) {
                mNameView.setOnFocusChangeListener(null);
                mNameView.setOnClickListener(null);
            }

            // With a null listener both view listeners are still installed, but they check this
            // field first and so do nothing.
            mOnConfigClickListener = listener;
            mNameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (mOnConfigClickListener != null && hasFocus) {
                        mOnConfigClickListener.onClickConfig();
                    }
                }
            });
            mNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnConfigClickListener != null) {
                        mOnConfigClickListener.onClickConfig();
                    }
                }
            });
        }

        public void setOnEmailClickListener(View.OnClickListener listener) {
            mEmailButton.setOnClickListener(listener);
        }

        public void setOnDeleteConfigClickListener(View.OnClickListener listener) {
            mDeleteButton.setOnClickListener(listener);
        }

        public void addOnTextChangedListener(TextWatcher listener) {
            mTextWatcher = listener;
            mNameView.addTextChangedListener(listener);
        }

        public void removeOnTextChangedListener(TextWatcher listener) {
            mNameView.removeTextChangedListener(listener);
        }

        /**
         * TYPE_NULL stops text entry in the name field, and the delete button shows only while
         * editing; for example, with email enabled, editable=true gives delete VISIBLE and email
         * GONE, and editable=false gives the reverse.
         */
        public void setEditable(boolean editable) {
            if (editable) {
                mNameView.setInputType(InputType.TYPE_CLASS_TEXT);
                mDeleteButton.setVisibility(View.VISIBLE);
            } else {
                mNameView.setInputType(InputType.TYPE_NULL);
                mDeleteButton.setVisibility(View.GONE);
            }

            if (mShowEmailButton) {
                showEmailButton(!editable);
            }
        }
    }

    /**
     * A private copy filled by the constructor and replaced in place by updateData, so later
     * changes to the caller's list are not seen.
     */
    private List<ValveConfiguration> mConfigs = new ArrayList<>();
    private ConfigurationClickedListener mConfigClickedListener;
    private ConfigurationEdittedListener mConfigEditedListener;
    private boolean mEditEnabled = false;
    private boolean mShowEmailButtons;

    public ConfigurationListAdapter(List<ValveConfiguration> configs, boolean showEmailButtons) {
        mConfigs.addAll(configs);
        mShowEmailButtons = showEmailButtons;
    }

    public void setConfigClickedListener(ConfigurationClickedListener listener) {
        mConfigClickedListener = listener;
    }

    public void setConfigEditedListener(ConfigurationEdittedListener listener) {
        mConfigEditedListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.configuration_list_item, parent, false);
        ConfigurationViewHolder viewHolder = new ConfigurationViewHolder(view, mShowEmailButtons);

        // set style
        Typeface fontStyle = Typeface.createFromAsset(parent.getContext().getApplicationContext().getAssets(), "fonts/OfficinaSansStd-Book_0.otf");
        // A new Typeface is created from the asset each time a holder is created; rows that are
        // recycled keep the font they were given.
        viewHolder.setFont(fontStyle);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only ConfigurationViewHolder
        // instances.
        ConfigurationViewHolder configViewHolder = (ConfigurationViewHolder) holder;
        // Each holder drops the watcher of its last bind, so setting the name below reports no change.
        configViewHolder.removeOnTextChangedListener(configViewHolder.mTextWatcher);
        final ValveConfiguration valveConfig = mConfigs.get(position);
        configViewHolder.setConfig(valveConfig);
        // Each branch sets or clears every listener, because a recycled holder still carries the
        // listeners from its previous bind.
        if (mEditEnabled) {
            configViewHolder.setEditable(true);
            configViewHolder.setOnDeleteConfigClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mConfigEditedListener != null) {
                        // Reads the position when the click happens rather than the position from
                        // bind time, so the callback gets the item the row shows at that moment.
                        mConfigEditedListener.onDeleteConfig(mConfigs.get(holder.getAdapterPosition()));
                    }
                }
            });
            // Row clicks and email sharing are turned off while editing, so a tap on the name only
            // edits it.
            configViewHolder.setOnClickListener(null);
            configViewHolder.setOnEmailClickListener(null);

            // Only afterTextChanged acts; it reports the whole current text each time, which means
            // one callback for every keystroke.
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (mConfigEditedListener != null) {
                        mConfigEditedListener.onConfigNameChanged(mConfigs.get(holder.getAdapterPosition()), s.toString());
                    }
                }
            };
            // Added after setConfig, so loading the name into the field at bind time does not
            // count as a rename.
            configViewHolder.addOnTextChangedListener(textWatcher);
        } else {
            configViewHolder.setEditable(false);
            configViewHolder.setOnDeleteConfigClickListener(null);
            configViewHolder.setOnClickListener(new ConfigurationViewHolder.OnConfigClickListener() {
                @Override
                public void onClickConfig() {
                    if (mConfigClickedListener != null) {
                        mConfigClickedListener.onConfigurationClicked(mConfigs.get(holder.getAdapterPosition()));
                    }
                }
            });
            configViewHolder.setOnEmailClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mConfigClickedListener != null) {
                        mConfigClickedListener.onShareEmailClicked(mConfigs.get(holder.getAdapterPosition()));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mConfigs.size();
    }

    /**
     * Replaces the contents rather than the list object, then rebinds every row.
     */
    public void updateData(List<ValveConfiguration> configs) {
        mConfigs.clear();
        mConfigs.addAll(configs);
        notifyDataSetChanged();
    }

    /**
     * Rebinding all rows makes each one pick up the new mode's input type, button visibility and
     * listeners.
     */
    public void enableEditMode(boolean enable) {
        mEditEnabled = enable;
        notifyDataSetChanged();
    }

    public boolean isEditable() {
        return mEditEnabled;
    }
}
