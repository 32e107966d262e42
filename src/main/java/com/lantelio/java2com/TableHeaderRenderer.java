package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * This class renders the header cells of the mapping table.
 * The renderer component returned by this renderer contains
 * a JLabel to display the header text and draws a separator line
 * for every column but the last.
 *
 */
class TableHeaderRenderer
    extends JPanel
    implements TableCellRenderer {

    int column = 0;
    JLabel valueLabel;
    boolean hasSeparator;

    public TableHeaderRenderer(Color bgColor) {
        super();
        this.hasSeparator = false;
        valueLabel = new JLabel();
        add(valueLabel);
        valueLabel.setFont(new Font(decode(""), Font.BOLD, 12));
        setBackground(bgColor);
    }

    /**
     * Returns this panel showing the given header value
     *
     * @param table    the table
     * @param value    the header text
     * @param isSelect whether the cell is selected
     * @param hasFoc   whether the cell has the focus
     * @param row      the row
     * @param column   the column
     * @return         this renderer
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelect, boolean hasFoc,
            int row, int column) {
        this.hasSeparator = (column != MappingTableModel.COLUMN_ICON);
        this.column       = column;
        valueLabel.setText((String)value);
        return this;
    }

    /**
     * Lays out the label, centered for the first column
     */
    public void doLayout() {
        int resLeft = 0;
        if (this.column == MappingTableModel.COLUMN_FLAG) {
            resLeft = getWidth() / 2 -
                      valueLabel.getPreferredSize().width / 2;
        }

        valueLabel.setLocation(resLeft, 0);
        valueLabel.setBounds(resLeft, 0,
            valueLabel.getPreferredSize().width,
            valueLabel.getPreferredSize().height);
    }

    /**
     * Returns the preferred size of the label
     *
     * @return   The preferredSize value
     */
    public Dimension getPreferredSize() {
        return valueLabel.getPreferredSize();
    }

    /**
     * Paints the separator line, the border and the label
     *
     * @param g  the graphics
     */
    public void paint(Graphics g) {
        if (this.hasSeparator) {    //paint line
            g.setColor(Color.lightGray);
            g.drawLine(getWidth() - 5, 0,
                getWidth() - 5, getHeight());
        }
        paintBorder(g);
        paintChildren(g);
    }

    /**
     * Decodes an encoded string constant
     */
    private static String decode(String enc) {
        char[] dec  = enc.toCharArray();
        int    len  = dec.length;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 117;
                    break;
            }
            dec[i] = (char)(dec[i] ^ key);
        }
        return new String(dec);
    }

}
