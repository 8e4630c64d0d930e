/*
 * Holds one gallery item (folder, name, URL, type, titles, frame rectangle, group and VIP date) as
 * an immutable record that Android can pass between components as a Parcelable. Writing goes
 * through writeToParcel and reading through the CREATOR, which calls the private Parcel
 * constructor, so both must handle the fields in the same order. The two URL helpers derive
 * sibling image URLs by swapping in a sub-path just before the file name.
 */
package com.bumptech.glide.samples.gallery;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaStoreData implements Parcelable {

  public enum Type {
    backgrounds,
    frames,
    overlays,
    clear_background,
    clear_frame,
    no_more,
    custom_background,
    news,
    events,
    categories,
    ai
  }

  public enum Group {
    categories,
    news,
    events
  }

  /**
   * Rebuilds instances from a Parcel through the private constructor, so unparcelling reads the
   * fields in exactly the order writeToParcel wrote them.
   */
  public static final Creator<MediaStoreData> CREATOR =
      new Creator<MediaStoreData>() {
        @Override
        public MediaStoreData createFromParcel(Parcel in) {
          return new MediaStoreData(in);
        }

        @Override
        public MediaStoreData[] newArray(int size) {
          return new MediaStoreData[size];
        }
      };

  public final long rowId;
  public final String folder;
  public final String subfolder;
  public final String name;
  public final String url;
  public final Type type;
  public final String title;
  public final String subtitle;
  public final int frameX1;
  public final int frameY1;
  public final int frameX2;
  public final int frameY2;
  public final Group group;
  public final String vipDate;

  /**
   * The landscape and preview arguments are accepted but not stored, so they do not survive
   * parcelling or appear in toString.
   */
  public MediaStoreData(
      final long rowId,
      final String folder,
      final String subfolder,
      final boolean landscape,
      final boolean preview,
      final String name,
      final String url,
      final Type type,
      final String title,
      final String subtitle,
      final int frameX1,
      final int frameY1,
      final int frameX2,
      final int frameY2,
      final Group group,
      final String vipDate) {
    super();

    this.rowId = rowId;
    this.folder = folder;
    this.subfolder = subfolder;
    this.name = name;
    this.url = url;
    this.type = type;
    this.title = title;
    this.subtitle = subtitle;
    this.frameX1 = frameX1;
    this.frameY1 = frameY1;
    this.frameX2 = frameX2;
    this.frameY2 = frameY2;
    this.group = group;
    this.vipDate = vipDate;
  }

  /**
   * Must mirror writeToParcel field for field; an order mismatch reads the wrong values without
   * any error. The enums come back through valueOf, which throws IllegalArgumentException for a
   * name that is not a constant.
   */
  private MediaStoreData(Parcel in) {
    rowId = in.readLong();
    folder = in.readString();
    subfolder = in.readString();
    name = in.readString();
    url = in.readString();
    type = Type.valueOf( in.readString() );
    title = in.readString();
    subtitle = in.readString();
    frameX1 = in.readInt();
    frameY1 = in.readInt();
    frameX2 = in.readInt();
    frameY2 = in.readInt();
    group = Group.valueOf( in.readString() );
    vipDate = in.readString();
  }

  /**
   * Returns 0 because no file descriptors are written into the parcel.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Keeps the URL up to the first occurrence of name and inserts "thumbnail/" before it, so url
   * "base/img/a.jpg" with name "a.jpg" gives "base/img/thumbnail/a.jpg". If name does not occur in
   * url, indexOf returns -1 and substring throws.
   */
  public String getThumbnailUrl() {
    return url.substring( 0, url.indexOf( name ) ) + "thumbnail/" + name;
  }

  /**
   * Works like getThumbnailUrl but inserts "2048/" instead, giving "base/img/2048/a.jpg" for the
   * same example.
   */
  public String getVipUrl() {
    return url.substring( 0, url.indexOf( name ) ) + "2048/" + name;
  }

  @Override
  public String toString() {
    return "MediaStoreData{" +
        "rowId=" + rowId +
        "folder=" + folder +
        "subfolder=" + subfolder +
        "name=" + name +
        ", url=" + url +
        ", type=" + type +
        ", title=" + title +
        ", subtitle=" + subtitle +
        ", frameX1=" + frameX1 +
        ", frameY1=" + frameY1 +
        ", frameX2=" + frameX2 +
        ", frameY2=" + frameY2 +
        ", group=" + group +
        ", vipDate=" + vipDate +
        "}";
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong( rowId );
    dest.writeString( folder );
    dest.writeString( subfolder );
    dest.writeString( name );
    dest.writeString( url );
    // Enums are stored by name(), so type and group must not be null here, or name() throws
    // NullPointerException.
    dest.writeString( type.name() );
    dest.writeString( title );
    dest.writeString( subtitle );
    dest.writeInt( frameX1 );
    dest.writeInt( frameY1 );
    dest.writeInt( frameX2 );
    dest.writeInt( frameY2 );
    dest.writeString( group.name() );
    dest.writeString( vipDate );
  }
}
