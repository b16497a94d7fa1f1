package galvedex;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Enables the frame's list controls once a row of the video list is selected.
 */
public class VideoListSelectionHandler implements ListSelectionListener {

    private AssemblerFrame m_assemblerFrame;

    public VideoListSelectionHandler(AssemblerFrame assemblerFrame) {
        m_assemblerFrame = assemblerFrame;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        ListSelectionModel selectionModel = (ListSelectionModel) e.getSource();
        if (!selectionModel.isSelectionEmpty()) {
            m_assemblerFrame.enableListButtons();
        }
    }
}
