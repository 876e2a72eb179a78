/*
 * Reads and writes Alarm entities through ObjectBox's native cursor. The Factory builds one
 * AlarmCursor for each transaction and cursor handle, getId reads an entity's id through the
 * Alarm_ id getter, and put flattens message, comment, hour, minute, repeat and interval into a
 * single collect call. The property ids are read once from the Alarm_ metadata and held in static
 * fields.
 */
package com.welravex.blood.alarm;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class AlarmCursor extends Cursor<Alarm> {
  private static final Alarm_.AlarmIdGetter ID_GETTER = Alarm_.__ID_GETTER;

  private final static int __ID_message = Alarm_.message.id;
  private final static int __ID_hour = Alarm_.hour.id;
  private final static int __ID_minute = Alarm_.minute.id;
  private final static int __ID_repeat = Alarm_.repeat.id;
  private final static int __ID_interval = Alarm_.interval.id;
  private final static int __ID_comment = Alarm_.comment.id;

  public AlarmCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, Alarm_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(Alarm entity) {
    return ID_GETTER.getId(entity);
  }

  @Internal
  static final class Factory implements CursorFactory<Alarm> {
    @Override
    public Cursor<Alarm> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
      return new AlarmCursor(tx, cursorHandle, boxStore);
    }
  }

  /** Writes the entity and stores the resulting id back into it. */
  @Override
  public final long put(Alarm entity) {
    String message = entity.message;
    // A property id of 0 tells the collect call to skip that slot, so a null message is simply not
    // written.
    int __id2 = message != null ? __ID_message : 0;
    String comment = entity.comment;
    int __id7 = comment != null ? __ID_comment : 0;

    // Slots this entity does not use are passed with id 0 and zero or null values; the call
    // returns the id of the stored object.
    long cursor = collect313311(this.cursor, entity.id, 3, __id2, message, __id7, comment, 0, null, 0, null, __ID_hour, entity.hour, __ID_minute, entity.minute, __ID_repeat, entity.repeat, __ID_interval, entity.interval, 0, 0, 0, 0, 0, 0.0f, 0, 0.0);
    entity.id = cursor;
    return cursor;
  }
}
