/*
 * Pans an audio view with the middle mouse button. A press snapshots the view's start, span, floor
 * and vertical span. Each drag moves the view relative to that snapshot, clamped to the file
 * length and to a vertical band of -2 to 2. A release applies the last position and restores the
 * cursor, while cancelDrag puts back the snapshot. A double click recentres the vertical range on
 * zero. The calls must come in press, drag, release order, because drags do nothing until a
 * middle-button press has set the start coordinates.
 */
package ch.tachyon.sonics.gui.file.view;

import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.view.AudioDataView;
import ch.tachyon.sonics.data.view.IAudioChannelPanel;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class ViewDragger
{
    private final JPanel cmp;
    private final IAudioChannelPanel panel;
    private final AudioFile file;
    private final AudioDataView view;
    private Cursor prevCursor;
    /**
     * A value of -1 in either start coordinate means no drag is in progress.
     */
    private int startDragX = -1;
    private int startDragY = -1;
    private long startDragPos;
    private long viewRange;
    private float startDragFloor;
    private float viewVertRange;

    public ViewDragger(final JPanel cmp, final IAudioChannelPanel panel, final AudioFile file)
    {
        this.cmp = cmp;
        this.panel = panel;
        this.file = file;
        this.view = file.getView();
    }

    /**
     * While a drag is active, every event belongs to it. Otherwise, Alt, AltGr or a middle button
     * routes the event here, but mousePressed starts a drag only for BUTTON2.
     */
    public boolean isDragViewEvent(final MouseEvent event)
    {
        if (startDragX >= 0 && startDragY >= 0)
            return true;

        final int theMask = MouseEvent.ALT_DOWN_MASK | MouseEvent.BUTTON2_DOWN_MASK | MouseEvent.ALT_GRAPH_DOWN_MASK;
        if ((event.getModifiersEx() & theMask) != 0)
            return true;
        if (event.getButton() == MouseEvent.BUTTON2)
            return true;
        return false;
    }

    public void mousePressed(final MouseEvent event)
    {
        if (event.getButton() != MouseEvent.BUTTON2)
        {
            cancelDrag();
            return;
        }
        startDragX = event.getX();
        startDragY = event.getY();
        startDragPos = view.getStartPosition();
        viewRange = view.getStopPosition() - view.getStartPosition();
        startDragFloor = view.getVerticalFloor();
        viewVertRange = view.getVerticalCeil() - view.getVerticalFloor();
        // The original cursor is saved only once, so a second press never records the move cursor
        // as the one to restore.
        if (prevCursor == null)
            prevCursor = cmp.getCursor();
        cmp.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    }

    public void mouseDragged(final MouseEvent event)
    {
        if (startDragX < 0 || startDragY < 0)
            return;
        // Measured from the press point rather than the previous event, so each drag recomputes
        // from the saved snapshot.
        long deltaPos = panel.fromXCoord(startDragX, 0) - panel.fromXCoord(event.getX(), 0);
        int deltaY = event.getY() - startDragY;
        float deltaVert = panel.toVertOffset(deltaY);
        // Keeps the view inside the file. For example, with a start of 100, a span of 1000, a
        // length of 2000 and a deltaPos of 1500, the end would be 2600. deltaPos becomes 900 and
        // the view ends at 2000.
        if (startDragPos + deltaPos < 0)
            deltaPos = -startDragPos;
        else if (startDragPos + viewRange + deltaPos > file.getLength())
            deltaPos = file.getLength() - (startDragPos + viewRange);
        // Same clamp vertically. For example, with a floor of -1, a span of 2 and a deltaVert of
        // -1.5, the floor would be -2.5. deltaVert becomes -1, giving a floor of -2 and a ceiling
        // of 0.
        if (startDragFloor + deltaVert < -2f)
            deltaVert = -2f - startDragFloor;
        else if (startDragFloor + viewVertRange + deltaVert > 2f)
            deltaVert = +2f - (startDragFloor + viewVertRange);
        // Passes the distance from the view's current start, so the absolute target is
        // startDragPos + deltaPos.
        view.scroll(startDragPos + deltaPos - view.getStartPosition());
        // Arguments are ceiling first, then floor.
        view.setVerticalRange(startDragFloor + viewVertRange + deltaVert, startDragFloor + deltaVert);
    }

    public void mouseReleased(final MouseEvent event)
    {
        // Applies the final pointer position before the drag state is cleared.
        mouseDragged(event);
        cmp.setCursor(prevCursor);
        prevCursor = null;
        startDragX = -1;
        startDragY = -1;
    }

    public void mouseClicked(final MouseEvent event)
    {
        if (event.getClickCount() == 1)
            cancelDrag();
        else if (event.getClickCount() == 2)
        {
            float vertRange = view.getVerticalCeil() - view.getVerticalFloor();
            // Keeps the height and centres it on zero. For example, a floor of -0.5 and a ceiling
            // of 1.5 give a range of 2, which becomes a ceiling of 1 and a floor of -1.
            view.setVerticalRange(vertRange / 2f, -vertRange / 2f);
        }
    }

    /**
     * Restores the cursor and the horizontal and vertical ranges captured at press time. It does
     * nothing when no drag is active.
     */
    private void cancelDrag()
    {
        if (startDragX < 0 || startDragY < 0)
            return;
        // revert to previous view
        cmp.setCursor(prevCursor);
        prevCursor = null;
        view.setVisibleRange(startDragPos, startDragPos + viewRange);
        view.setVerticalRange(startDragFloor + viewVertRange, startDragFloor);
        startDragX = -1;
        startDragY = -1;
    }
}
