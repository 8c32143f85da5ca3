/*
 * Keeps one calendar event's details together with its position in a strip of day slots, and draws
 * it as AppointmentBlock children. AppointmentInitial turns the start and end dates into slot
 * numbers counted from a base day. AppointmentCreate then links the item in among the others, and
 * ArrangeHeight gives rows to it and to the items after it. Neighbours write each other's links,
 * rows and flags directly, and the flags record whether an item was inserted or changed. A drag
 * needs BeginDrag before EndDrop. ConvertToSchedule and SetSchedule copy fields to and from a
 * CalendarEvent.
 */
package app.calendar.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.AbsoluteLayout;

import app.activesync.calendar.AttendeeStatus;
import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.EventStyle;
import app.activesync.calendar.FreeBusyStatus;
import app.activesync.calendar.MeetingStatus;
import app.service.contact.FolderType;
import net.velrirel.story.recorder.R;
import app.util.DateUtil;

import java.util.Date;

/**
 * One appointment in a row-stacked calendar strip. Items link through m_pNext/m_pPrev in start-day
 * order, and m_Appointment.row is the row the item occupies, with 1 the lowest.
 */
public class AppointmentView extends AbsoluteLayout {

	/**
	 * Set from event.style; IsRecurrence compares it with the FREQUENCY_STYLE and MEMORIAL_STYLE
	 * ordinals.
	 */
	public int							m_nCalendarType;
	protected Context					mContext;
	public int							m_nFrequency;
	protected int						m_nFontSize				= 14;
	protected boolean					m_bSelected				= false;
	protected int						m_nTextColor			= getResources().getColor(R.color.textcolor);
	protected boolean					m_bMouseDown			= false;
	public String						m_szMessageID;
	public int							m_nBusyStatus;
	public String						m_szRule;
	public String						m_szBody;
	public String						m_szSubject;
	public String						m_szLocation;
	public boolean						m_bLunar;
	public boolean						m_bAllDay;
	/**
	 * Only 0 lets BeginDrag and EndDrop move the item; the constructor sets 0.
	 */
	public int							m_nOwnerType;

	public Date							m_dtExceptionStart;
	/**
	 * Set by AppointmentInitial; MoveBoundaryExist looks for other items with the same value.
	 */
	public long							m_nSerialID;
	/**
	 * Neighbour links are rewritten by AppointmentCreate, AppointmentDelete and AppointmentUpdate,
	 * and are null at either end of the list.
	 */
	public AppointmentView				m_pNext;
	public AppointmentView				m_pPrev;
	/**
	 * True between a permitted BeginDrag and the next EndDrop; without it, EndDrop does not shift
	 * the slots.
	 */
	protected boolean					m_bDrag;
	/**
	 * Holds the slot range, row, drag origin and insert/modify flags used for layout; neighbouring
	 * items read and write it.
	 */
	public AppointmentData				m_Appointment;
	protected int						m_nChildSelected;
	public int							m_nSyncType;

	/**
	 * Stays -1 until it is set; DrawFullDay passes it to new blocks of recurring items.
	 */
	public int							m_nRecurrenceIcon;
	public int							m_nFolderType;
	public int							m_nPriority;
	public Date							m_dtStart;
	/**
	 * May be null, in which case blocks drawn by DrawFullDay are not made clickable.
	 */
	protected AppointmentListener		bridge;
	public Date							m_dtEnd;
	public int							m_nReminder;

	public AppointmentView(Context context, AppointmentListener listener) {
		super(context);
		bridge = listener;
		mContext = context;
		m_pNext = null;
		m_pPrev = null;
		m_bDrag = false;
		m_nChildSelected = 0;

		m_Appointment = new AppointmentData();

		// Appointment
		m_nSerialID = 0;
		m_bSelected = false;
		m_szMessageID = "";
		m_dtStart = new Date();
		m_dtEnd = new Date();
		m_bAllDay = false;
		m_szLocation = "";
		m_szBody = "";
		m_szSubject = "";
		m_nReminder = -1; // none
		m_nBusyStatus = FreeBusyStatus.BUSY_FREE.ordinal();
		m_nOwnerType = 0;
		m_nFolderType = FolderType.CALENDAR_FOLDER.ordinal();
		m_nRecurrenceIcon = -1;
		m_nFrequency = 0;
		m_szRule = "";
	}

	// Walks forward to the first item whose start is not before tar's start,
	// or to the last item of the list.
	public AppointmentView AppointmentAlloc(AppointmentView tar) {
		// A null target yields null, which AppointmentCreate's equality test then treats as
		// already placed.
		if (tar == null) {
			return null;
		}

		// An equal start slot stops the walk here, which leaves AppointmentCreate to order the two
		// items by end slot.
		if (m_Appointment.startSlot < tar.m_Appointment.startSlot && m_pNext != null) {
			return m_pNext.AppointmentAlloc(tar);
		} else {
			return this;
		}
	}

	/**
	 * Counts this item and every item after it. Earlier items are left out, so the result is the
	 * list size only when it is called on the first item.
	 */
	public int AppointmentCount() {
		int nReturn = 0;
		AppointmentView search = this;
		while (search != null) {
			search = search.m_pNext;
			nReturn++;
		}

		return nReturn;
	}

	/**
	 * Inserts tar before or after the item AppointmentAlloc finds and gives it a first row that
	 * ArrangeHeight may change. Example: with starts 0, 2 and 5 and tar starting at 3, search is
	 * the item at 5. That item overlaps tar and starts later, so tar goes in before it. When tar
	 * goes in ahead of the first item, the list then begins at tar rather than at this.
	 */
	public void AppointmentCreate(AppointmentView tar, int offset) {
		AppointmentView search = AppointmentAlloc(tar);
		if (search == tar) {
			return;
		}

		// As long as search's endSlot is not below its startSlot, search starts before tar here
		// and is therefore the last item, so tar is appended after it with row offset.
		if (search.m_Appointment.endSlot < tar.m_Appointment.startSlot) {
			tar.m_Appointment.row = offset;
			tar.m_pNext = search.m_pNext;
			tar.m_pPrev = search;
			if (search.m_pNext != null) {
				search.m_pNext.m_pPrev = tar;
			}
		} else {
			// Overlapping case: the branches below order tar against search first by start slot,
			// then by end slot.
			if (search.m_Appointment.endSlot >= tar.m_Appointment.startSlot) {
				// Search starts earlier, so the walk ended at the last item; tar follows it one
				// row higher.
				if (search.m_Appointment.startSlot < tar.m_Appointment.startSlot) {
					tar.m_Appointment.row = search.m_Appointment.row + 1;
					tar.m_pNext = search.m_pNext;
					tar.m_pPrev = search;
					if (search.m_pNext != null) {
						search.m_pNext.m_pPrev = tar;
					}
				} else {
					// Tar starts earlier, so it goes in ahead of search on search's row. Rows are
					// recomputed from its predecessor, or from tar itself when tar is now first.
					if (search.m_Appointment.startSlot > tar.m_Appointment.startSlot) {
						tar.m_Appointment.row = search.m_Appointment.row;
						tar.m_pNext = search;
						tar.m_pPrev = search.m_pPrev;
						if (search.m_pPrev != null) {
							search.m_pPrev.m_pNext = tar;
						}
						search.m_pPrev = tar;
						if (tar.m_pPrev != null) {
							tar.m_pPrev.ArrangeHeight(tar);
						} else {
							tar.ArrangeHeight(search);
						}
						return;
					} else if (search.m_Appointment.endSlot < tar.m_Appointment.endSlot) {
						tar.m_Appointment.row = search.m_Appointment.row;
						tar.m_pNext = search;
						tar.m_pPrev = search.m_pPrev;
						if (search.m_pPrev != null) {
							search.m_pPrev.m_pNext = tar;
						}
						search.m_pPrev = tar;
						tar.ArrangeHeight(search);
						return;
					} else {
						// Same start and tar ends no later: tar follows search one row up.
						tar.m_Appointment.row = search.m_Appointment.row + 1;
						tar.m_pNext = search.m_pNext;
						tar.m_pPrev = search;
						if (search.m_pNext != null) {
							search.m_pNext.m_pPrev = tar;
						}
					}
				}
			} else {
				return;
			}
		}

		// Completes every path that put tar after search, then re-rows tar and each item after it.
		search.m_pNext = tar;
		search.ArrangeHeight(tar);
	}

	/**
	 * Unlinks this item and joins its neighbours to each other; this item keeps its own row and
	 * slots.
	 */
	public void AppointmentDelete() {
		AppointmentView prev = m_pPrev;
		AppointmentView next = m_pNext;
		if (prev != null) {
			prev.m_pNext = next;
		}

		if (next != null) {
			next.m_pPrev = prev;
		}

		m_pPrev = null;
		m_pNext = null;

		// The following item drops back to row 1, and its flags are replaced by MODIFY alone; no
		// other rows are recomputed here.
		if (next != null) {
			next.m_Appointment.row = 1;
			next.m_Appointment.flags = AppointmentAction.APPOINTMENT_MODIFY.ordinal();
		}
	}

	/**
	 * Stores the dates and converts them to day offsets from base. When start is after end it
	 * returns false and changes nothing.
	 */
	public boolean AppointmentInitial(Date base, Date start, Date end, boolean allday, long seq) {
		if (start.getTime() > end.getTime()) {
			return false;
		}

		m_bAllDay = allday;
		m_nSerialID = seq;
		m_dtStart = start;
		m_dtEnd = end;

		int d1 = DateUtil.dayNumber(start) - DateUtil.dayNumber(base);
		int d2 = DateUtil.dayNumber(end) - DateUtil.dayNumber(base);

		// Same day, make a length.
		if (d1 == d2)
			d2++;

		// Example: with base on day 10, a start and end both on day 12 give slots 2 and 3, while a
		// start on day 12 and an end on day 14 give 2 and 4. Because the layout tests use >=, the
		// one-day item at 2..3 counts as overlapping an item that starts at slot 3. The originals
		// match the slots, so IsUpdate reads false until they move.
		m_Appointment.startSlot = d1;
		m_Appointment.endSlot = d2;
		m_Appointment.originalStart = d1;
		m_Appointment.originalEnd = d2;
		m_Appointment.row = 1;
		// Replaces any earlier flags with INSERT; row 1 is only a start value for ArrangeHeight.
		m_Appointment.flags = AppointmentAction.APPOINTMENT_INSERT.ordinal();
		return (d1 <= d2);
	}

	/**
	 * Returns the highest row reached through a chain of following items, each overlapping the one
	 * before and sitting on a higher row, or child if that is larger. Example: this is on row 1
	 * with slots 0..3, A is on row 2 with 2..5, and B is on row 3 starting at 4. A qualifies and
	 * leads on to B, giving 3, even though B does not overlap this (3 < 4).
	 */
	public int AppointmentRelationMaxHeight(int child) {
		int returnchild = child;
		if (m_pNext != null) {
			AppointmentView next = m_pNext;
			while (next != null) {
				if (m_Appointment.endSlot >= next.m_Appointment.startSlot) {
					if (m_Appointment.row < next.m_Appointment.row) {
						int succ = next.AppointmentRelationMaxHeight(returnchild);
						// Each call returns at least the value it was given, so succ is never
						// below returnchild and the result only grows.
						returnchild = Math.max(next.m_Appointment.row, succ);
					}
				}

				next = next.m_pNext;
			}
		}

		return returnchild;
	}

	/**
	 * Takes this item out of the list and marks it MODIFY. With recover set, it also resets its
	 * row to 1 and re-rows the items after the gap, starting from the previous item. The item
	 * stays unlinked until it is inserted again.
	 */
	public void AppointmentUpdate(boolean recover) {
		AppointmentView prev = m_pPrev;
		AppointmentView next = m_pNext;

		if (prev != null) {
			prev.m_pNext = next;
		}

		if (next != null) {
			next.m_pPrev = prev;
		}

		m_pPrev = null;
		m_pNext = null;
		m_Appointment.flags = AppointmentAction.APPOINTMENT_MODIFY.ordinal();
		if (!recover)
			return;

		m_Appointment.row = 1;
		// Without a previous item nothing is re-rowed, even when items follow.
		if (prev != null) {
			prev.ArrangeHeight(next);
		}
	}

	// Gives tar the lowest row used by an earlier item that ends before tar starts,
	// otherwise a new row above all others, then continues with the following items.
	public void ArrangeHeight(AppointmentView tar) {
		if (tar == null) {
			return;
		}

		// One bit per row across 8 ints, covering rows 0 to 255. Describe marks rows already seen,
		// and coincide marks rows whose nearest earlier item ends before tar starts.
		int describe[] = new int[8];
		int coincide[] = new int[8];
		int save = tar.m_Appointment.row;

		int imaxheight = 0;
		tar.m_Appointment.row = 0;

		// The walk goes back from this, so for each row only the closest earlier item decides
		// whether that row is free.
		AppointmentView pit = this;
		while (null != pit) {
			imaxheight = Math.max(imaxheight, pit.m_Appointment.row);
			if ((describe[pit.m_Appointment.row / 32] & (1 << (pit.m_Appointment.row % 32))) == 0) {
				describe[pit.m_Appointment.row / 32] |= (1 << (pit.m_Appointment.row % 32));
				// Java masks int shift counts to five bits, so 1 << row below equals the 1 << (row
				// % 32) used for describe.
				if (pit.m_Appointment.endSlot < tar.m_Appointment.startSlot)
					coincide[pit.m_Appointment.row / 32] |= (1 << pit.m_Appointment.row);
			}

			pit = pit.m_pPrev;
		}

		// Example: row 1's nearest item ends at slot 2, row 2's ends at 6, and tar starts at 4, so
		// row 1 is picked. If row 1's item ended at 5 instead, no row would be free and tar would
		// get imaxheight + 1 = 3.
		for (int i = 1; i <= imaxheight; i++) {
			if (((coincide[i / 32] & (1 << i)) != 0)) {
				tar.m_Appointment.row = i;
				break;
			}
		}

		tar.m_Appointment.row = (tar.m_Appointment.row > 0) ? tar.m_Appointment.row : imaxheight + 1;

		// MODIFY is OR-ed in, so an INSERT flag that is already set is kept.
		if (save != tar.m_Appointment.row)
			tar.m_Appointment.flags |= AppointmentAction.APPOINTMENT_MODIFY.ordinal();

		// Moves both the context item and the target one step forward. Called with tar equal to
		// m_pNext, it re-rows every remaining item in order, stopping when either side runs out.
		if (m_pNext != null) {
			m_pNext.ArrangeHeight(tar.m_pNext);
		}
	}

	/**
	 * Only owner type 0 may be dragged. The current slots become the originals that EndDrop and
	 * GetMoveStartItem measure from, and offset records the slot where the drag began.
	 */
	public boolean BeginDrag(int offset) {
		if (m_nOwnerType != 0)
			return false;
		m_Appointment.originalStart = m_Appointment.startSlot;
		m_Appointment.originalEnd = m_Appointment.endSlot;
		m_Appointment.dragSource = offset;
		m_bDrag = true;
		return true;
	}

	public CalendarEvent ConvertToSchedule() {
		CalendarEvent schedule = new CalendarEvent();
		ConvertToSchedule(schedule);
		return schedule;
	}

	/**
	 * Writes this item's fields into an existing event and always returns true. The style comes
	 * only from m_bAllDay, so m_nCalendarType is not carried over. Meeting status, attendee
	 * status, the reply flag and the sequence get fixed values, and the timestamps take
	 * DateUtil.LOADED_AT.
	 */
	public boolean ConvertToSchedule(CalendarEvent schedule) {

		EventStyle event_type = (!m_bAllDay) ? EventStyle.TIME_STYLE : EventStyle.ALLDAY_STYLE;

		schedule.style = event_type.ordinal();

		schedule.allDay = m_bAllDay;

		schedule.m_key.serverId = m_szMessageID;

		schedule.busyStatus = m_nBusyStatus;

		schedule.created = DateUtil.LOADED_AT;

		schedule.startTime = m_dtStart;

		schedule.endTime = m_dtEnd;

		schedule.priority = m_nPriority;

		schedule.meetingStatus = MeetingStatus.NOT_MEETING.ordinal();

		schedule.subject = m_szSubject;

		schedule.description = m_szBody;

		schedule.location = m_szLocation;

		// The frequency is written only into a recurrence that already exists; none is created
		// here.
		if (schedule.recurrence != null) {
			schedule.recurrence.frequency = m_nFrequency;
		}

		// The rule travels in url, the same field SetSchedule reads it back from.
		schedule.url = m_szRule;

		schedule.responseRequested = false;
		schedule.appointmentReplyTime = DateUtil.LOADED_AT;

		schedule.attendeeStatus = AttendeeStatus.NONE.ordinal();

		schedule.reminderMinutes = m_nReminder;

		schedule.lastModified = DateUtil.LOADED_AT;

		schedule.sequence = 0;

		return true;
	}

	/**
	 * Places the block for piece pos inside rt, creating it when there is no child at pos and
	 * reusing the existing child otherwise. Subject, background and recurrence highlight are set
	 * only when the block is created.
	 */
	public void DrawFullDay(Rect rt, int edge, boolean bPast, int pos, boolean existcheck) {
		int left = rt.left;
		int top = rt.top;
		int width = rt.width();
		// One pixel shorter than rt, which leaves a gap below the block.
		int height = rt.height() - 1;
		boolean updated = false;

		// A new block is appended at the end, so it sits at index pos only when pos equals the
		// current child count.
		updated = (pos >= this.getChildCount());
		AppointmentBlock block;
		if (updated) {
			block = new AppointmentBlock(mContext);
			if (bridge != null) {
				block.setClickable(true);
				block.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						bridge.selectAppointment(v, 1);
					}
				});
			}
			block.setTag(getTag());
			block.setBusyBackground(m_nBusyStatus, m_nFolderType);
			block.setLabelText(m_szSubject, m_nReminder, m_nPriority, m_nBusyStatus);
			if (IsRecurrence()) {
				block.setHighlight(true, m_nRecurrenceIcon);
			}
		} else {
			block = (AppointmentBlock) getChildAt(pos);
		}

		// A piece that continues into a neighbouring cell is stretched 3 pixels past that side so
		// that joined pieces touch; a zero-height block is not stretched. Example: with rt.left
		// 100, width 40 and both flags set, the block gets left 97 and width 46.
		if ((edge & AppointmentEdges.LEFT_CONTINUE.ordinal()) != 0 && height != 0) {
			left = rt.left - 3;
			width = width + 3;
		}
		if ((edge & AppointmentEdges.RIGHT_CONTINUE.ordinal()) != 0 && height != 0) {
			width = width + 3;
		}

		block.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left, top));

		if (updated) {
			this.addView(block);
		} else if (block.getVisibility() != View.VISIBLE) {
			block.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shifts both slots by the distance from the drag start and re-rows the rest of the list.
	 * Example: originals 3..5, a drag begun at 4 and dropped at 6 give slots 5..7. A non-zero
	 * owner type or a negative offset cancels the drag and returns false. With no drag in
	 * progress, it returns true and changes nothing.
	 */
	public boolean EndDrop(int offset) {
		if ((m_nOwnerType == 0) && (offset >= 0)) {
			if (m_bDrag) {
				m_Appointment.startSlot = m_Appointment.originalStart + (offset - m_Appointment.dragSource);
				m_Appointment.endSlot = m_Appointment.originalEnd + (offset - m_Appointment.dragSource);
				// Leaves the item unlinked and flagged MODIFY until it is inserted again.
				AppointmentUpdate(true);
			}
			m_bDrag = false;
		} else {
			m_bDrag = false;
			return false;
		}

		return true;
	}

	/**
	 * True only when start and end are the same instant and that instant is midnight in the
	 * default time zone, as the Date(year, month, day) constructor builds it. With equal times,
	 * both sides of the || test the same value.
	 */
	public boolean GetAllDayCheck() {
		return (m_dtStart.getTime() == m_dtEnd.getTime())
				&& ((m_dtEnd.equals(new Date(m_dtEnd.getYear(), m_dtEnd.getMonth(), m_dtEnd.getDate()))) || (m_dtStart.equals(new Date(m_dtStart.getYear(), m_dtStart.getMonth(), m_dtStart.getDate()))));
	}

	public String GetBody() {
		return m_szBody;
	}

	public int GetChildPosition() {
		return m_nChildSelected;
	}

	public int GetDragSource() {
		return m_Appointment.dragSource;
	}

	public Date GetExceptionStart() {
		return m_dtExceptionStart;
	}

	public int GetFrequency() {
		return m_nFrequency;
	}

	public String GetFrequencyRule() {
		return m_szRule;
	}

	/**
	 * Length in slots; a one-day item from AppointmentInitial gives 1.
	 */
	public int GetMoveEndItem() {
		return m_Appointment.endSlot - m_Appointment.startSlot;
	}

	/**
	 * Slots moved since the last AppointmentInitial or BeginDrag; a positive value means later.
	 */
	public int GetMoveStartItem() {
		return m_Appointment.startSlot - m_Appointment.originalStart;
	}

	public int GetRepairPrivilege() {
		return m_nOwnerType;
	}

	public CalendarEvent GetSchedule() {
		return ConvertToSchedule();
	}

	public long GetSequence() {
		return m_nSerialID;
	}

	public String GetSubject() {
		return m_szSubject;
	}

	public int GetSyncType() {
		return m_nSyncType;
	}

	public boolean IsMouseDown() {
		return m_bMouseDown;
	}

	public boolean IsRecurrence() {
		return ((m_nCalendarType == EventStyle.FREQUENCY_STYLE.ordinal()) || (m_nCalendarType == EventStyle.MEMORIAL_STYLE.ordinal()));
	}

	public boolean IsSelected(Point pt) {
		return m_bSelected;
	}

	public boolean IsUpdate() {
		return (m_Appointment.startSlot != m_Appointment.originalStart) || (m_Appointment.endSlot != m_Appointment.originalEnd);
	}

	/**
	 * Reports whether another item carries the same m_nSerialID and overlaps this item's slots.
	 * Following items are checked first, and earlier items only when none of them match. The tests
	 * are inclusive, like the layout tests.
	 */
	public boolean MoveBoundaryExist() {
		boolean exist_next = false;
		boolean exist_prev = false;
		AppointmentView forward = m_pNext;
		AppointmentView backward = m_pPrev;

		while (forward != null) {
			if ((forward.m_nSerialID == m_nSerialID) && (m_Appointment.endSlot >= forward.m_Appointment.startSlot)) {
				exist_next = true;
				break;
			}
			forward = forward.m_pNext;
		}
		while (!exist_next && (backward != null)) {
			if ((backward.m_nSerialID == m_nSerialID) && (m_Appointment.startSlot <= backward.m_Appointment.endSlot)) {
				exist_prev = true;
				break;
			}
			backward = backward.m_pPrev;
		}

		return (exist_next || exist_prev);
	}

	public void RepairDate(Date startdate) {
	}

	/**
	 * Re-applies the busy background to every child. Each child is cast to AppointmentBlock, so
	 * only blocks may be added to this view.
	 */
	protected void SetAppointment() {
		final int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			AppointmentBlock block = (AppointmentBlock) this.getChildAt(i);
			block.setBusyBackground(m_nBusyStatus, m_nFolderType);
		}
	}

	public void SetBody(String body) {
		m_szBody = body;
	}

	public void SetExceptionStart(Date exception) {
		m_dtExceptionStart = exception;
	}

	public void SetFontSize(int fontsize) {
		m_nFontSize = fontsize;
	}

	/**
	 * The icon set here shows only on blocks that DrawFullDay creates afterwards.
	 */
	public void SetFrequency(int frequency, String rule, Date exception, int resicon) {
		m_nFrequency = frequency;
		m_szRule = rule;
		m_dtExceptionStart = exception;
		m_nRecurrenceIcon = resicon;
	}

	/**
	 * Copies an event's fields into this item and refreshes the background of blocks already
	 * drawn. Label text of existing blocks is not updated, and slots and rows are not recomputed
	 * from the new dates.
	 */
	public void SetSchedule(CalendarEvent event) {

		m_szMessageID = event.m_key.serverId;
		m_nCalendarType = event.style;
		m_dtStart = event.startTime;
		m_dtEnd = event.endTime;
		m_bAllDay = (event.isMultiDayAllDay());
		m_szLocation = event.location;
		m_szBody = event.description;
		m_szSubject = event.subject;
		m_nBusyStatus = event.busyStatus;
		m_nReminder = event.reminderMinutes;
		m_nPriority = event.priority;
		m_bLunar = false;
		m_nFolderType = event.m_key.type;
		// Without a recurrence, the previous frequency and rule are kept.
		if (event.recurrence != null) {
			m_nFrequency = event.recurrence.frequency;
			m_szRule = event.url;
		}
		SetAppointment();
	}

	/**
	 * Sets only the descriptive fields; dates, all-day, folder type and recurrence keep their
	 * current values.
	 */
	public void SetSchedule(String title, String location, String body, int reminder, int status, int priority, boolean bAlarm, int scheduletype, String messageid) {
		m_szMessageID = messageid;
		m_nCalendarType = scheduletype;
		m_szLocation = location;
		m_szBody = body;
		m_szSubject = title;
		m_nBusyStatus = status;
		m_nReminder = reminder;
		m_nPriority = priority;
		m_bLunar = false;
		SetAppointment();
	}

	public void SetSubject(String string) {
		m_szSubject = string;

	}

	public void SetTextColor(int color) {
		m_nTextColor = color;
	}

	public void setRecurrencyDrawable(int resource) {
		m_nRecurrenceIcon = resource;
	}
}
