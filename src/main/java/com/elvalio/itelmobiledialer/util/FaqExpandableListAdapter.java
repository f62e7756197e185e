/*
 * Feeds an ExpandableListView from a list of questions and a map from each question to its
 * answers. Groups are looked up by position in the question list, and a group's rows are found by
 * that question's text as the map key. Both kinds of row reuse or inflate a single built-in text
 * layout through the shared text helper.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/** The FAQ: each question a group, its answers the group's rows. */
public class FaqExpandableListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> questions;
    /**
     * Every question in the list needs an entry here, because the counts and rows look it up with
     * no null check.
     */
    private final Map<String, ? extends List<String>> answers;

    public FaqExpandableListAdapter(Context context, List<String> questions, Map<String, ? extends List<String>> answers) {
        this.context = context;
        this.questions = questions;
        this.answers = answers;
    }

    @Override
    public int getGroupCount() {
        return questions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A question with no entry in the map makes get return null, so size() throws here.
        return answers.get(questions.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return questions.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return answers.get(questions.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false: an id moves with any
        // change to the question or answer lists.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return text(android.R.layout.simple_expandable_list_item_1, convertView, parent, (String) getGroup(groupPosition));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return text(android.R.layout.simple_list_item_1, convertView, parent, (String) getChild(groupPosition, childPosition));
    }

    private View text(int layout, View convertView, ViewGroup parent, String text) {
        // Both built-in layouts are a single TextView, so the cast holds for inflated and recycled
        // rows alike. A recycled view only has its text replaced.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false));
        view.setText(text);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers are read-only rows, so tapping one does nothing.
        return false;
    }
}
