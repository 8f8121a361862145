public final class Dialog {

	// <editor-fold defaultstate="collapsed" desc=" Campos de Dialog ">
	GameCanvas canvas;
	public int mode;
	private int anchorX2;
	private boolean centered;
	boolean busy;
	private int entryCount;
	private byte[] cellValues;
	public byte[] entryFlags;
	public String[] cellNames;
	private String[] cellHints;
	private short[][] cells;
	private byte[][] cellMap;
	private byte[] data;
	private int codeLength;
	private int columnCount;
	private int cellCount;
	private int awayKind;
	int frame;
	int index;
	Screen screen;
	private byte[] formationRow;
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc=" padding ">
	private void pad(int kindSlot, int limitSlot, boolean newGame) {
		for (int i = 0; i < this.data.length; i++) {
			this.data[i] = 127;
		}
		this.cellCount = 16;
		this.columnCount = 4;
		this.codeLength = (this.cellCount / this.columnCount);
		this.cellMap = new byte[this.codeLength][4];
		if (!newGame) {
			// Restore what pack() stored: cellMap and data from 320 on, cells from 100 on
			int i4 = 0;
			int j = 0;
			int i5 = this.canvas.stateValues[320];
			for (int i2 = 0; i2 < this.cellMap.length; i2++) {
				for (int i3 = 0; i3 < this.cellMap[i2].length; i3++) {
					// Bytes are unpacked lowest byte first, four per state value, so the 16
					// cellMap bytes come from indices 320 to 323.
					this.cellMap[i2][i3] = (byte) (i5 >> i4 * 8);
					if (++i4 == 4) {
						j++;
						i4 = 0;
						i5 = this.canvas.stateValues[320 + j];
					}
				}
			}
			// Skips a partly filled value so data starts where pack() wrote it. With 16 cellMap
			// bytes this never happens.
			if (i4 != 0) {
				j++;
			}
			i4 = 0;
			i5 = this.canvas.stateValues[320 + j];
			for (int i2 = 0; i2 < this.data.length; i2++) {
				this.data[i2] = (byte) (i5 >> i4 * 8);
				if (++i4 == 4) {
					j++;
					i4 = 0;
					i5 = this.canvas.stateValues[320 + j];
				}
			}
			j = 0;
			// Each cell takes three state values: fields 0-3 as bytes, fields 4 and 5 as 16-bit
			// halves, and field 6 whole. So 16 cells use indices 100 to 147.
			for (int i2 = 0; i2 < this.cellCount; i2++) {
				int i3 = this.canvas.stateValues[100 + j++];
				this.cells[i2][0] = (short) (i3 & 0xff);
				this.cells[i2][1] = (short) (i3 >> 8 & 0xff);
				this.cells[i2][2] = (short) (i3 >> 16 & 0xff);
				this.cells[i2][3] = (short) (i3 >>> 24);
				i3 = this.canvas.stateValues[100 + j++];
				this.cells[i2][4] = (short) i3;
				this.cells[i2][5] = (short) (i3 >> 16);
				this.cells[i2][6] = (short) this.canvas.stateValues[100 + j++];
			}
			this.awayKind = this.canvas.stateValues[kindSlot];
			return;
		}
		this.awayKind = 1;
		this.canvas.stateValues[420] = 0;
		this.canvas.stateValues[kindSlot] = this.awayKind;
		this.canvas.stateValues[limitSlot] = 300;
		this.canvas.fillState();
		int i = 0;
		for (i = 0; i < this.cells.length; i++) {
			for (int j = 0; j < this.cells[0].length; j++) {
				this.cells[i][j] = 0;
			}
		}
		this.cells[0][0] = (short) this.canvas.selectedA;
		
		this.cells[52][0] = 52;
		this.cells[53][0] = 53;
		this.cells[54][0] = 54;
		this.cells[55][0] = 55;
		
		// The random start is below entryCount. Ids then run upward, wrapping to 0 at
		// cells.length.
		i = this.canvas.nextRandom(this.entryCount << 8) % this.entryCount;
		for (int j = 1; j < this.cells.length; j++) {
			if (i >= this.cells.length) {
				i = 0;
			}
			this.cells[j][0] = (short) i;
			i++;
			// Below slot 52 the ids 52 to 55 are rejected because those slots keep them. A
			// rejected or duplicate id makes j-- retry the same slot with the next id.
			if ((j >= 52) || ((this.cells[j][0] != 52) && (this.cells[j][0] != 53) && (this.cells[j][0] != 54) && (this.cells[j][0] != 55))) {
				// retry this slot if the value is already taken
				for (int i2 = 0; i2 < j; i2++) {
					if (this.cells[i2][0] == this.cells[j][0]) {
						j--;
						break;
					}
					
				}
				
			} else {
				j--;
			}
			
		}
		
		for (int temp_mode = 0; temp_mode < this.cellMap.length; temp_mode++) {
			for (int j = 0; j < this.cellMap[0].length; j++) {
				// Row-major order: row 2, column 1 takes cell 9.
				int i3 = temp_mode * this.cellMap[0].length + j;
				this.cellMap[temp_mode][j] = (byte) this.cells[i3][0];
			}
			
		}			
		// A nonzero stateValues[80] replaces the first 16 ids with ids read from DEFGR.
		if (this.canvas.stateValues[80] != 0) {
			DataReader reader = this.canvas.openReader("DEFGR");
			for (int temp_mode = 0; temp_mode < this.cellMap.length; temp_mode++) {
				for (int j = 0; j < this.cellMap[0].length; j++) {
					int i4 = temp_mode * this.cellMap[0].length + j;
					this.cells[i4][0] = (short) reader.read();
					this.cellMap[temp_mode][j] = (byte) this.cells[i4][0];
				}
				
			}
			
		}
		if (this.canvas.stateValues[58] == 147) {
			for (int j = 0; j < this.formationRow.length; j++) {
				// j >> 2 and j % 4 give the row and column of entry j, so formationRow may hold at
				// most 16 entries.
				this.cellMap[j >> 2][j % 4] = this.formationRow[j];
				System.out.println("->dataTeams[i]: " + this.formationRow[j]);
			}
			
		}
		// Stores the new layout so a later pad with newGame false restores it.
		pack();
	}
	// </editor-fold>
	
	// Stores cells from state index 100 on, then cellMap and data packed four bytes per value from 320 on
	private void pack() {
		int i = 100;
		int j = 0;
		int i4 = 0;
        for (int i2 = 0; i2 < this.cellCount; i2++) {
            int i3 = (byte) this.cells[i2][0] | this.cells[i2][1] << 8 | this.cells[i2][2] << 16 | this.cells[i2][3] << 24;
            this.canvas.stateValues[(i + j++)] = i3;
            i3 = this.cells[i2][4] | this.cells[i2][5] << 16;
            this.canvas.stateValues[(i + j++)] = i3;
            this.canvas.stateValues[(i + j++)] = this.cells[i2][6];
        }
        this.canvas.fillState();
        i = 320;j = 0;i4 = 0;
        int i5 = 0;
        int i6 = 0;
        for (int i2 = 0; i2 < this.cellMap.length; i2++) {
            for (int i3 = 0; i3 < this.cellMap[i2].length; i3++) {
                i5 |= this.cellMap[i2][i3] << i4++ * 8;
                if (i4 == 4) {
                    this.canvas.stateValues[(i + j++)] = i5;
                    i5 = 0;i4 = 0;
                }
            }
        }
        if (i4 != 0) {
            this.canvas.stateValues[(i + j++)] = i5;
        }
        i4 = 0;i5 = 0;
        for (int i2 = 0; i2 < this.data.length; i2++) {
            i5 |= this.data[i2] << i4++ * 8;
            if (i4 == 4) {
                this.canvas.stateValues[(i + j++)] = i5;
                i5 = 0;i4 = 0;
            }
        }
        if (i4 != 0) {
            this.canvas.stateValues[(i + j++)] = i5;
        }
        this.canvas.fillState();
        this.canvas.fillState();
    }
	
	private void loadTables() {
		DataReader reader = this.canvas.openReader("T");
		this.entryCount = reader.read();
		this.cellNames = new String[this.entryCount];
		this.cellHints = new String[this.entryCount];
		this.cellValues = new byte[this.entryCount];
		this.entryFlags = new byte[this.entryCount];
		for (int i = 0; i < this.entryCount; i++) {
			this.cellHints[i] = reader.readString();
			this.cellValues[i] = ((byte) reader.read());
			this.entryFlags[i] = ((byte) this.canvas.nextRandom(9));
		}
		// TM_EN starts with a count, which is skipped here. Its names must be in the same order as
		// the T entries.
		reader = this.canvas.openReader("TM_EN");
		reader.read();
		for (int i = 0; i < this.entryCount; i++) {
			this.cellNames[i] = reader.readString();
		}
	}
	// <editor-fold defaultstate="collapsed" desc=" findFlag ">
	private int findFlag(int value) {
		// Returns 0 when stateValues[80] is 0 or selectedA is among the 16 DEFGR ids, otherwise
		// 213.
		if (this.canvas.stateValues[80] == 0) {
			return 0;
		}
		value = 213;
		DataReader reader = this.canvas.openReader("DEFGR");
		for (int i = 0; i < 16; i++) {
			if (this.canvas.selectedA == reader.read()) {
				value = 0;
				break;
			}
		}
		return value;
	}
	// </editor-fold>
	
}
