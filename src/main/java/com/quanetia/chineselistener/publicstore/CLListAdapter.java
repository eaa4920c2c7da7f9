/*
 * Turns a list of content groups and prebuilt row objects into rows of a list view, optionally
 * headed by an up row for the parent. resetList converts each input into a TCListObject, using
 * bitmaps that the adapter constructor decodes once into static fields. getView then binds those
 * row objects to recycled list_item views through a ViewHolder kept in each view's tag. Group rows
 * keep their TCContentGroup as backing object, and getItem returns that group instead of the row.
 * A TCListObject built from a group before any adapter exists gets a null icon, because the shared
 * bitmaps are still unset.
 */
package com.quanetia.chineselistener.publicstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetia.chineselistener.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter showing content groups and custom list objects, with an optional up button for the parent.
 */
public class CLListAdapter extends BaseAdapter {
  /**
   * Row model: any text field left null is hidden by getView, and icon picks the image; rows with
   * a null icon are dropped from lists passed to resetList.
   */
  public static class TCListObject {
    Bitmap icon = null;
    String titleLatin = null;
    String primaryChinese = null;
    String secondaryChinese = null;
    public String primaryLatin = null;
    String secondaryLatin = null;
    String badge = null;

    public int tag = -1;
    public int groupID;
    Object backingObject = null;

    public TCListObject(Context context, int iconID, String titleLatin, String primaryLatin, String secondaryLatin,
        String badge, int tag) {
      super();
      this.groupID = -1;

      // With an iconID of 0 or below the icon stays null, so resetList skips this object unless it
      // is passed as the parent.
      if (iconID > 0) {
        this.icon = BitmapFactory.decodeResource(context.getResources(), iconID);
      }
      this.titleLatin = titleLatin;
      this.primaryLatin = primaryLatin;
      this.secondaryLatin = secondaryLatin;
      this.badge = badge;
      this.tag = tag;
    }

    /**
     * @param listObject
     *          A TCContentGroup.
     */
    public TCListObject(Object listObject, int flags) {
      this.groupID = -1;
      this.backingObject = listObject;
      // The argument is cast to TCContentGroup; its behaviour decides the icon and whether a badge
      // is shown, and any other behaviour value leaves both null.
      int listType = ((TCContentGroup) listObject).behaviour;

      primaryLatin = ((TCContentGroup) listObject).getName();
      groupID = ((TCContentGroup) listObject).groupID;

      // Folders get no badge, so their badge view is hidden.
      if (listType == TCContentGroup.BEHAVIOUR_FOLDER) {
        icon = iconForFolder;
      }
      else if (listType == TCContentGroup.BEHAVIOUR_LIST) {
        // The premium flag changes only the icon of ordinary lists.
        icon = ((TCContentGroup) listObject).premium ? iconForPremiumList : iconForList;
        // The badge is the summary count as text, e.g. a count of 12 becomes "12".
        badge = "" + ((TCContentGroup) listObject).getSummaryCount();
      }
      else if (listType == TCContentGroup.BEHAVIOUR_DEFAULT_LIST) {
        icon = iconForDefaultList;
        badge = "" + ((TCContentGroup) listObject).getSummaryCount();
      }
    }
  }

  /** Caches view information. */
  public class ViewHolder {
    TextView textTitleLatin, textPrimaryChinese, textSecondaryChinese, textPrimaryLatin, textSecondaryLatin,
        textBadge;
    ImageView icon;
    public int position;
  }

  private List<TCListObject> listObjects;
  private LayoutInflater inflater;
  private View.OnClickListener listener;
  private boolean hasParent;

  /**
   * Decoded on the first adapter construction and then shared by every adapter and row object in
   * the process.
   */
  private static Bitmap iconForUpFolder;
  private static Bitmap iconForContent;
  private static Bitmap iconForFolder;
  private static Bitmap iconForList;
  private static Bitmap iconForDefaultList;
  private static Bitmap iconForPremiumList;

  public CLListAdapter(Context context, List<? extends Object> objectList, Object parent,
      View.OnClickListener listener) {
    // Each bitmap is decoded only while still null, so later adapters reuse the first ones and
    // ignore their own context for icons.
    if (iconForContent == null)
      iconForContent = BitmapFactory.decodeResource(context.getResources(), R.drawable.badge_content);
    if (iconForFolder == null)
      iconForFolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.badge_folder);
    if (iconForUpFolder == null)
      iconForUpFolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.badge_folder_up);
    if (iconForList == null)
      iconForList = BitmapFactory.decodeResource(context.getResources(), R.drawable.badge_list);
    if (iconForDefaultList == null)
      iconForDefaultList = BitmapFactory.decodeResource(context.getResources(), R.drawable.badge_default);
    if (iconForPremiumList == null)
      iconForPremiumList = BitmapFactory.decodeResource(context.getResources(), R.drawable.badge_premium_list);

    inflater = LayoutInflater.from(context);
    this.listener = listener;

    resetList(objectList, parent);
  }

  /**
   * @param objectList
   * @param parent
   *          The TCContentGroup that this object list represents the children of, if applicable.
   */
  public void resetList(List<? extends Object> objectList, Object parent) {
    // A fresh list replaces the old one, so rows from the previous call never carry over.
    listObjects = new ArrayList<TCListObject>();

    // The caller's own object is changed in place: its icon becomes the up-folder icon, and it
    // goes in first, at position 0.
    if (parent instanceof TCListObject) {
      ((TCListObject) parent).icon = iconForUpFolder;
      listObjects.add(((TCListObject) parent));
      hasParent = true;
    }
    else if (parent instanceof TCContentGroup || parent instanceof TCAbstractContent) {
      // The generated up row also sits at position 0; hasParent lets callers tell that position 0
      // is this up row and not a child.
      TCListObject upButton = new TCListObject(parent, 10);
      upButton.icon = iconForUpFolder;
      listObjects.add(upButton);
      hasParent = true;
    }
    else {
      hasParent = false;
    }

    for (Object o : objectList) {
      if (o instanceof TCListObject) {
        TCListObject listObject = (TCListObject) o;
        if (listObject.icon != null)
          listObjects.add(listObject);
      }
      else if (o instanceof TCContentGroup) {
        TCContentGroup group = (TCContentGroup) o;

        // Group 57301 is never listed.
        if (group.groupID != 57301)
          listObjects.add(new TCListObject(o, 10));
      }
    }
    // Tells the attached list view to rebind its rows from the new list.
    notifyDataSetChanged();
  }

  /** {@inheritDoc} */
  @Override
  public int getCount() {
    return listObjects.size();
  }

  public boolean hasParent() {
    return hasParent;
  }

  public List<TCAbstractContent> getAbstractContentBackingObjects() {
    ArrayList<TCAbstractContent> contentObjects = new ArrayList<TCAbstractContent>();
    for (TCListObject o : listObjects) {
      // Collects, in row order, only the backing objects that are TCAbstractContent.
      if (o.backingObject != null && o.backingObject instanceof TCAbstractContent)
        contentObjects.add((TCAbstractContent) o.backingObject);
    }

    // Remove up button.
    if (hasParent && contentObjects.size() > 0)
      contentObjects.remove(0);

    return contentObjects;
  }

  // Just required for the interface.
  /** {@inheritDoc} */
  public long getItemId(int position) {
    // Row ids are simply row positions; a position outside the list gives -1.
    return (position < listObjects.size() && position >= 0) ? position : -1;
  }

  // Just required for the interface.
  /** {@inheritDoc} */
  public Object getItem(int position) {
    // Rows backed by a group return the group, and other rows return themselves; a position
    // outside the list makes List.get throw.
    TCListObject o = listObjects.get(position);
    if (o.backingObject != null)
      return o.backingObject;
    else
      return o;
  }

  /** Sets the text of a view or hides it if the text is null. */
  private void setTextViewValueOrHideIfNull(TextView textView, String text) {
    // GONE removes the view from layout, so missing fields take no space in the row.
    if (text == null) {
      textView.setText("");
      textView.setVisibility(View.GONE);
    }
    else {
      textView.setText(text);
      textView.setVisibility(View.VISIBLE);
    }
  }

  /** {@inheritDoc} */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder = null;

    // A view is reused only if it carries a holder from an earlier inflation; otherwise a new row
    // is inflated and its child views are looked up once.
    if (convertView == null || convertView.getTag() == null) {
      convertView = inflater.inflate(R.layout.list_item, null);

      viewHolder = new ViewHolder();
      viewHolder.textTitleLatin = (TextView) convertView.findViewById(R.id.textTitleLatin);
      viewHolder.textPrimaryChinese = (TextView) convertView.findViewById(R.id.textPrimaryChinese);
      viewHolder.textSecondaryChinese = (TextView) convertView.findViewById(R.id.textSecondaryChinese);
      viewHolder.textPrimaryLatin = (TextView) convertView.findViewById(R.id.textPrimaryLatin);
      viewHolder.textSecondaryLatin = (TextView) convertView.findViewById(R.id.textSecondaryLatin);
      viewHolder.textBadge = (TextView) convertView.findViewById(R.id.textBadge);
      viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);

      convertView.setTag(viewHolder);
      // The shared click listener is attached only when the view is created; recycled views keep
      // it.
      convertView.setOnClickListener(listener);
    }
    else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    if (viewHolder == null) {
      return convertView;
    }

    TCListObject object = listObjects.get(position);
    // Even positions get white at alpha 0x10 and odd ones are transparent, giving striped rows:
    // position 4 gives alpha 0x10, position 3 gives 0.
    convertView.setBackgroundColor(Color.argb(((position & 0x1) == 1) ? 0 : 0x10, 0xff, 0xff, 0xff));

    setTextViewValueOrHideIfNull(viewHolder.textTitleLatin, object.titleLatin);
    setTextViewValueOrHideIfNull(viewHolder.textPrimaryLatin, object.primaryLatin);
    setTextViewValueOrHideIfNull(viewHolder.textSecondaryLatin, object.secondaryLatin);
    setTextViewValueOrHideIfNull(viewHolder.textPrimaryChinese, object.primaryChinese);
    setTextViewValueOrHideIfNull(viewHolder.textSecondaryChinese, object.secondaryChinese);
    setTextViewValueOrHideIfNull(viewHolder.textBadge, object.badge);

    viewHolder.icon.setImageBitmap(object.icon);

    // Set on every bind because recycled views move between positions, so code holding the view
    // can find its row through the tag.
    viewHolder.position = position;

    return convertView;
  }
}
