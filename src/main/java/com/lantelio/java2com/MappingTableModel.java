/*
 * Presents the fields of the current ClassNode as four columns, an include flag, the Java name,
 * the COM name and a marker icon, reading and writing one Hashtable shared with its caller. A
 * field's COM name is looked up first under its bare name (text before any '('), treated as a
 * global mapping, and otherwise under its field signature; an empty-string value means the field
 * is excluded. setCurrentClassNode must be called before cells are read, since the cell and edit
 * methods use currentNode without a null check. Each change to the node's field list fires a full
 * table refresh.
 */
package com.lantelio.java2com;

import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

class MappingTableModel
	extends                   DefaultTableModel {

    /**
     * Column indexes also used by the editor panel and the header renderer, so their order must
     * stay in step with getColumnName and getValueAt.
     */
    static final int           COLUMN_FLAG
		  = 0;
    static final int           COLUMN_NAME
		  = 1;
    static final int           COLUMN_COM_NAME
		  = 2;
    static final int           COLUMN_ICON
		  = 3;
    /**
     * Loaded once when the class is initialized and shown in the icon column for rows a global
     * mapping covers.
     */
    static final ImageIcon mappedIcon
      = new ImageIcon(
		MappingTableModel.class
		.getResource(decode(""))
	);

	private ClassNode currentNode = null;
	public ClassNode getCurrentNode() { return currentNode; }

    private Hashtable mappings = null;

    public MappingTableModel(Hashtable mappingsArg) {
        super();
        mappings = mappingsArg;
    }

    /**
     * Stores the pair, adds the key as a field of the current node and refreshes the whole table
     * so the new row appears.
     */
    public void addGlobalMapping(String key, String value) {
        mappings.put(key, value);
        currentNode.addField(key);
        fireTableDataChanged();
    }

    public void removeGlobalMapping(String key) {
        mappings.remove(key);
        currentNode.removeField(key);
        fireTableDataChanged();
    }

    public void setCurrentClassNode(ClassNode node) {
        currentNode = node;
        fireTableDataChanged();
    }

    /**
     * Zero rows until a node is set, so an empty table can be shown before the first selection.
     */
    public int getRowCount() {
        if (currentNode == null) {
            return 0;
        }
        return currentNode.getFieldCount();
    }

    public int getColumnCount() {
        return 4;
    }

    public String getColumnName(int column) {
        switch (column) {
            case COLUMN_FLAG:
                return decode("");
            case COLUMN_NAME:
                return decode("");
            case COLUMN_COM_NAME:
                return decode("");
            case COLUMN_ICON:
                return " ";
            default:
                return null;
        }
    }

    public Class getColumnClass(int column) {
        if (column == COLUMN_FLAG) {
        	return Boolean.class;
        }
		if (column == COLUMN_ICON) {
			return Icon.class;
		}
		return String.class;
    }

    /**
     * On the global-mapping node the flag column is always editable and the other columns unless
     * the row's global value is exactly ""; a missing value also counts as editable. Rows of other
     * nodes covered by a global mapping are read-only. Otherwise the COM name column is editable
     * unless the stored mapping is "" (excluded), and the flag column always is.
     */
    public boolean isCellEditable(int row, int column) {
        if (
            (currentNode.isGlobalMapping()) &&
            (
                (column == COLUMN_FLAG)
             ||
                (!"".equals(getGlobalMapping(row)))
            )

        ) {
            return true;
        }

        if (getGlobalMapping(row) != null) {
            return false;
        }

        if (column == COLUMN_COM_NAME) {
            if (getEffectiveMapping(row) == null) {
                return true;
            }
            if (getEffectiveMapping(row).equals("")) {
                return false;
            }
            return true;
        }
        if (column == COLUMN_FLAG) {
            return true;
        }
        return false;
    }

    /**
     * A global mapping under the bare name wins over an entry under the field signature.
     */
    private String getEffectiveMapping(int row) {
        if (getGlobalMapping(row) != null) {
            return getGlobalMapping(row);
        }
        return (String)mappings.get(currentNode.getFieldSignature(row));
    }

    public Object getValueAt(int row, int column) {
        if (column == COLUMN_NAME) {
            return currentNode.getFieldName
			(
				row
			);
        }

		// The marker appears only on ordinary nodes, where it flags that a global mapping decides
		// the row's name.
		if (column == COLUMN_ICON) {
			return
				((getGlobalMapping(row) != null) && (!currentNode.isGlobalMapping()))
				  ?
					mappedIcon: null
				;
		}

        String fieldSignature = currentNode.getFieldSignature(row);
        String mappingName    = (String)mappings.get(fieldSignature);

        // A global value wins over the signature entry; with neither the cell shows an empty
        // string.
        if (column == COLUMN_COM_NAME) {
            if (getGlobalMapping(row) != null) {
                return getGlobalMapping(row);
            }
            return mappingName == null ? ""
                                      : mappingName;

        }

        // No entry means included (TRUE); an empty string means excluded (FALSE); any other name
        // means included.
        if (column == COLUMN_FLAG) {
           if (getGlobalMapping(row) != null) {
				return
					("".equals(getGlobalMapping(row)))? Boolean.FALSE: Boolean.TRUE;
           } else {
                return
                      (mappingName == null) ?
                          Boolean.TRUE: (
                            new Boolean (!"".equals(mappingName))
                          );
           }
        }// is flag column

        return null;
    }

	/**
	 * Cutting at '(' makes overloads such as foo(int) and foo(String) share the single key foo.
	 */
	public String getGlobalMapping(int index) {
		String key = currentNode.getFieldName(index);
        if (key.indexOf('(')  != -1) {
			key = (key.substring(0, key.indexOf('(') ));
        }
		return (String)mappings.get(key);
	}

    public void setValueAt(Object value, int row, int column) {
		int flag = GenNetClassLoader.controlFlag;

        if  (column != COLUMN_NAME) {
            String signature = currentNode.getFieldSignature(row);

            // A non-empty COM name is stored under the field signature, cut at '('; an empty one
            // skips this and is then dropped by the flag-column check below.
            if  (
				(column == COLUMN_COM_NAME) &&
				(!(value.equals(""))) 
            ) {
                String comName = (String)value;

				// keep only the part before the parameter list
				if (comName.indexOf('(')  != -1) {
					comName = (comName.substring(0, comName.indexOf('(') ));
				}

                mappings.put
				(
					signature,
					comName
				);

				if (flag == 0) return;
            }

            if (column != COLUMN_FLAG) {
                return;
            }

            // Checking removes the entry so the field falls back to its default; unchecking stores
            // "", the excluded marker.
            if ((Boolean)value) {
                mappings.remove(signature);
                if (flag == 0) return;
            }
            mappings.put   (
                signature,
                ""
            );
            if (flag == 0) return;
        }

        // java name column
        if (currentNode.isGlobalMapping()) {
            // Renaming on the global node moves any stored COM name to the new key before renaming
            // the field, so the entry follows its row.
            String comName = (String)mappings.get( currentNode.getFieldName(row) );
            
            String oldName = currentNode.getFieldName(row);
            
            if (comName != null) {
                mappings.remove(oldName);
                mappings.put(value, comName);
            }
            currentNode.updateFieldName(oldName, (String)value);
            fireTableRowsUpdated(row, row);

        }// if global mapping
    }

	static Class resourceOwnerClass, booleanClass, iconClass, stringClass;
	/**
	 * Turns a checked ClassNotFoundException into a NoClassDefFoundError carrying the same
	 * message.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ce) {
    		throw new NoClassDefFoundError (ce.getMessage());
		}
	}

    /**
     * Decodes an encoded string constant
     */
    private static String decode(String enc) {
        // Undoes a position-keyed XOR with five keys picked by index mod 5; the result has the
        // input's length.
        char[] dec  = enc.toCharArray();
        int    len  = dec.length;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 108;
                    break;
            }
            dec[i] = (char)(dec[i] ^ key);
        }
        return new String(dec);
    }
}
