public final class Dialog
{
	/**
	* Reference to the main Game object
	*/
	GameScreen canvas = null;
	
	int cursor = 0;
	
	/**
	* Current mode of the dialog.
	*/
	public int mode;
	
	int[] commands;
	
	/**
	* The mode in effect before the current message was shown.
	*/
	private int pendingFlag;
	
	private boolean centered;

	int nextMode;
	
	boolean busy = false;
	
	boolean active = false;

	String[] helpLines = null;
	
	/**
	* Rating of each entrant, used to draw its match forecast.
	*/
	private byte[] cellValues = null;
	
	/**
	* Standings, one row per entrant: entrant, wins, draws, losses, scored, conceded, points.
	*/
	private short[][] cells = null;
	
	/**
	* Entrants of each group, ordered by standing; column 3 keeps knockout winners.
	*/
	private byte[][] cellMap = null;
	
	/**
	* Score of each entrant in its last match.
	*/
	private byte[] assignments = null;
	
	/**
	* Slots of the knockout bracket; 126 marks an empty slot.
	*/
	private byte[] data = null;
	
	/**
	* Number of groups.
	*/
	private int codeLength;
	
	/**
	* Rows per group in the standings.
	*/
	private int columnCount;
	
	/**
	* Horizontal padding between the box edge and the text.
	*/
	int padding;
	
	/**
	* Line spacing.
	*/
	int lineGap;
	
	private int colScroll = 0;
	
	/**
	* Upper limit of the area in which the box is placed.
	*/
	int bottom;
	
	/**
	* How many blank pixels to leave at the bottom of the window.
	*/
	private int bottomMargin;
	int boxX = 0;
	int boxY = 0;
	int boxWidth2 = 0;
	int boxHeight = 0;
	
	/**
	* Determines where to place the leftmost point of a line in a dialog box, according
	* to the index of the line passed.
	*/
	private int computeLeftX(int lineIndex)
	{
		// Lines 0-7 start at the left padding and lines 8-15 end 12 pixels inside the right
		// padding. Higher indexes alternate left and right columns, and colScroll moves them by 1,
		// 2 or 3 times its value.
		if (lineIndex >= 29) return boxX + boxWidth2 - padding - (48 + colScroll*3);
		else if (lineIndex >= 28) return boxX + padding + (12 + colScroll)*3;
		else if (lineIndex >= 26) return boxX + boxWidth2 - padding - (36 + (colScroll<<1));
		else if (lineIndex >= 24) return boxX + padding + (12+colScroll<<1);
		else if (lineIndex >= 20) return boxX + boxWidth2 - padding - (24 + colScroll);
		else if (lineIndex >= 16) return boxX + padding + 12 + colScroll;
		else if (lineIndex >= 8) return boxX + boxWidth2 - padding - 12; 
		else return boxX + padding;
	}
	
	/**
	* Immediately determines where to place the uppermost point of a line in a dialog box, according
	* to the index of the line passed.
	*/
	private int computeRightX(int lineIndex)
	{
		// With u = 10 + lineGap, lines 0-7 and 8-15 use rows of one u, 16-23 rows of 2u, 24-27
		// rows of 4u, and 28 and 29 share 3.5u. With lineGap 2, u is 12, so line 3 sits at boxY +
		// 38 and line 29 at boxY + 44.
		if (lineIndex >= 29) return boxY + lineGap + ((10+lineGap)<<2) - ((10+lineGap)>>1);
		else if (lineIndex >= 28) return boxY + lineGap + ((10+lineGap)<<2) - ((10+lineGap)>>1);
		else if (lineIndex >= 26) return boxY + lineGap + (lineIndex-26)*((10+lineGap)<<2) + ((10+lineGap)<<1) - ((10+lineGap)>>1);
		else if (lineIndex >= 24) return boxY + lineGap + (lineIndex-24)*((10+lineGap)<<2) + ((10+lineGap)<<1) - ((10+lineGap)>>1);
		else if (lineIndex >= 20) return boxY + lineGap + (lineIndex-20)*((10+lineGap)<<1) + ((10+lineGap)>>1);
		else if (lineIndex >= 16) return boxY + lineGap + (lineIndex-16)*((10+lineGap)<<1) + ((10+lineGap)>>1);
		else if (lineIndex >= 8) return boxY + lineGap + (lineIndex-8)*(10+lineGap);
		else return boxY + lineGap + lineIndex*(10+lineGap);
	}
	
	/**
	* Select a message and calls the method to present it.
	*
	* @param	message	Index of the message text
	*/
	public final void showText(int message, boolean justification)
	{
	
		// Message 204 holds two parts separated by '*': 204 shows the first part, 304 the second.
		if (message == 204)
		{
			layoutMessage(canvas.getText(message).substring(0, canvas.getText(message).indexOf('*')), justification);
		}
		else if (message == 304)
		{
			// 304 has no text of its own; it reads message 204 and keeps what follows the '*'.
			layoutMessage(canvas.getText(message-100).substring(canvas.getText(message-100).indexOf('*')+1), justification);
		}
		else
		{
			layoutMessage(canvas.getText(message), justification);
		}
	}
	
	/**
	* Adjusts the dialog box area according to the length of the desired message and the size of the screen.
	* 
	* @param	message			The message to present in the window
	* @param	justification	Stored in {@code centered}; when true, room is kept for the hints and the hints are set
	*/
	public final void layoutMessage(String message, boolean justification)
	{
		canvas.tick();
	
		boxX = canvas.runTimer < 132 ? 6 : 16;
		
		// The wrap width leaves boxX + 2 on each side; with runTimer 128, boxX is 6 and the width
		// is 112.
		helpLines = canvas.wrapText(message, canvas.runTimer - ((boxX + 2) << 1), 1);
		
		// The previous mode is kept before mode 8 replaces it.
		pendingFlag = mode;
		mode = 8;
		centered = justification;
		busy = false;
		active = false;
		
		setTitle(2, "");
		
		/////////////////////////////////////////////
		// ESTABLISHES VERTICAL SIZE FOR THE WINDOW
		/////////////////////////////////////////////
		bottomMargin += !justification && canvas.centerHint == "" && canvas.leftHint == "" && canvas.rightHint == "" ? 0 : 16;
		
		// LineSpacing plus interline separation
		final int lineSpace = canvas.lineHeight + 2;
		
		// Vertical space occupied by the text
		final int textWidth = (helpLines.length * lineSpace) - 2;
 
		// Vertical space available for the text
		final int emptySpace = canvas.startMenuLabel - lineSpace - bottom - bottomMargin;

		int top;
		
		// Too much text to fit: the box takes all the available height
		if (textWidth > emptySpace)
		{
			// Only whole lines that fit are counted, and the leftover height is split above and
			// below them.
			top = bottom + (((canvas.startMenuLabel - bottom - bottomMargin) - ((emptySpace / lineSpace) * lineSpace) - lineSpace) >> 1);

			// Top never goes above bottom + 2.
			top = top <= bottom ? bottom + 2 : top;

			boxHeight = emptySpace + lineSpace + 5;
		}
		
		// Text doesn't exceed limits? The box is centered in the available height.
		else
		{
			// With lineHeight 12 and 3 lines, lineSpace is 14 and the text takes 40; if emptySpace
			// is 100, top is bottom + 30.
			top = bottom + ((emptySpace - textWidth) >> 1);
			boxHeight = textWidth + lineSpace;
		}

		boxWidth2 = canvas.runTimer - (boxX<<1);
		boxY = top + 1;
		canvas.flashing = false;
		if (justification)
		{
			canvas.setHints(1, 2, -1);
		}
	}
	
	/**
	* Plays a match between two entrants and records its score.
	* 
	* @param	aCell	The first entrant
	* @param	bCell	The second entrant
	* @return	The winner, -1 for a draw or an excluded entrant, 0 when the forecasts are too far apart
	*/
	private int resolveMatch(int aCell, int bCell, boolean waiting)
	{
		// While state value 58 is 146, these entrants take no part
		if (
			canvas.stateValues[58] == 146
			&& (aCell == 52 || aCell == 53 || aCell == 54 || aCell == 55 || aCell == 6 || aCell == 7)
		) return -1;
		// An excluded entrant returns -1 before any score is recorded.
		if (
			canvas.stateValues[58] == 146
			&& (bCell == 52 || bCell == 53 || bCell == 54 || bCell == 55 || bCell == 6 || bCell == 7)
		) return -1;
		// If one of the entrants is the selected one, the match uses the scores already stored in the canvas.
		if (aCell == canvas.selectedA || bCell == canvas.selectedA)
		{
			if      (aCell == canvas.selectedA) canvas.selectedB = bCell;
			else                         canvas.selectedB = aCell;
			// Equal stored scores are recorded as a draw, yet selectedA is still returned as
			// winner.
			recordPairing(canvas.selectedA, canvas.selectedB, canvas.scoreA, canvas.scoreB);
			
			return canvas.scoreA >= canvas.scoreB ? canvas.selectedA : canvas.selectedB;
		}
		
		// Otherwise the result is drawn from the ratings of both entrants.
		else
		{
			final int forecastA = canvas.drawNumber(cellValues[aCell]);
			final int forecastB = canvas.drawNumber(cellValues[bCell]);
		
			if (forecastA > forecastB)
			{
				// Keeps the loser's score below the winner's
				int scoreA = 1 + canvas.drawNumber(2);
				int scoreB = canvas.drawNumber(2);
				// If the loser's draw reaches the winner's score, it is redrawn below it, so a
				// forecast win is never recorded as a draw.
				if (scoreB >= scoreA) scoreB = scoreA - 1 - canvas.drawNumber(scoreA - 1);

				recordPairing(aCell, bCell, scoreA, scoreB);
				
				return aCell;
			}
			else if (forecastA < forecastB)
			{
				// Keeps the loser's score below the winner's
				int scoreA = canvas.drawNumber(2);
				int scoreB = 1 + canvas.drawNumber(2);
				if (scoreA >= scoreB) scoreA = scoreB - 1 - canvas.drawNumber(scoreB - 1);

				recordPairing(aCell, bCell, scoreA, scoreB);
				
				return bCell;
			}
			else if (!waiting)
			{
				// In a knockout, equal forecasts go to the higher rating; equal ratings go to
				// bCell.
				if (cellValues[aCell] > cellValues[bCell])
				{
					// Keeps the loser's score below the winner's
					int scoreA = 1 + canvas.drawNumber(2);
					int scoreB = canvas.drawNumber(2);
					if (scoreB >= scoreA) scoreB = scoreA - 1 - canvas.drawNumber(scoreA - 1);

					recordPairing(aCell, bCell, scoreA, scoreB);
					
					return aCell;
				}
				else
				{
					// Keeps the loser's score below the winner's
					int scoreA = canvas.drawNumber(2);
					int scoreB = 1 + canvas.drawNumber(2);
					if (scoreA >= scoreB) scoreA = scoreB - 1 - canvas.drawNumber(scoreB - 1);

					recordPairing(aCell, bCell, scoreA, scoreB);
					
					return bCell;
				}
			}
			else
			{
				// Reached only with equal forecasts in the group stage; both entrants get the same
				// score, recorded as a draw.
				if (forecastA >= forecastB && forecastA - forecastB <= 3)
				{
					int draw = canvas.drawNumber(1);
					recordPairing(aCell, bCell, draw, draw);
					
					return -1;
				}
				else if (forecastA < forecastB && forecastB - forecastA <= 3)
				{
					int draw = canvas.drawNumber(1);
					recordPairing(aCell, bCell, draw, draw);
					
					return -1;
				}
				
				else return 0;
			}
		}
	}
	
	/**
	* Finds the standings row of a given entrant; 0 if it is not there.
	*/
	private int findPairIndex(int pair)
	{
		// Rows are searched by entrant in column 0.
		for (int i=0; i<cells.length; i++) if (cells[i][0] == pair) return i;
		// An entrant that is not found maps to row 0, so its result goes into row 0.
		return 0;
	}
	
	/**
	* Changes the score of a cell after a match.
	*/
	private void recordPairing(int cA, int cB, int scoreA, int scoreB)
	{
		// Scores are indexed by entrant, not by standings row.
		assignments[cA] = (byte)scoreA;
		assignments[cB] = (byte)scoreB; 
		
		final int qA = findPairIndex(cA);
		final int qB = findPairIndex(cB);
		
		// A win gives 3 points, a draw 1; points define the order within each group.
		if (scoreA > scoreB)
		{
			cells[qA][1] = (short)(cells[qA][1]+1);
			cells[qA][4] +=	scoreA;
			cells[qA][5] +=	scoreB;
			cells[qA][6] = (short)(cells[qA][6]+3);
			cells[qB][3] = (short)(cells[qB][3]+1);
			cells[qB][4] +=	scoreB;
			cells[qB][5] +=	scoreA;
		}
		else if (scoreA < scoreB)
		{
			cells[qB][1] = (short)(cells[qB][1]+1);
			cells[qB][4] +=	scoreB;
			cells[qB][5] +=	scoreA;
			cells[qB][6] = (short)(cells[qB][6]+3);
			cells[qA][3] = (short)(cells[qA][3]+1);
			cells[qA][4] +=	scoreA;
			cells[qA][5] +=	scoreB;
		}
		else
		{
			cells[qA][2] = (short)(cells[qA][2]+1);
			cells[qB][2] = (short)(cells[qB][2]+1);
			cells[qA][4] +=	scoreA;
			cells[qB][4] +=	scoreB;
			cells[qA][5] +=	scoreB;
			cells[qB][5] +=	scoreA;
			cells[qA][6] = (short)(cells[qA][6]+1);
			cells[qB][6] = (short)(cells[qB][6]+1);
		}
	}
	
	/**
	* Sorts the entrants of each group by points, then by score difference, then by score made.
	*/
	private void sortPairings()
	{
		// Entrants tied on points, difference and score made are not swapped. Every group is
		// assumed to have cellMap[0].length entrants.
		for (int j=0; j< cellMap.length; j++) for (int g=0; g < cellMap[0].length - 1; g++) for (int h = g + 1; h < cellMap[0].length; h++)
		{
			final int s = cellMap[j][g];
			final int t = cellMap[j][h];
			final int q = findPairIndex(s);
			final int qq = findPairIndex(t);
			// Most points first
			if (cells[q][6] < cells[qq][6])
			{
				final byte sz = cellMap[j][g];
				cellMap[j][g] = cellMap[j][h];
				cellMap[j][h] = sz;
				h = g + 1;
			}
			else if (cells[q][6] == cells[qq][6])
			{
				// Highest difference in favor scored
				if ((cells[q][4] - cells[q][5]) < (cells[qq][4] - cells[qq][5]))
				{
					final byte sz = cellMap[j][g];
					cellMap[j][g] = cellMap[j][h];
					cellMap[j][h] = sz;
					h = g + 1;
				}
				else if ((cells[q][4] - cells[q][5]) == (cells[qq][4] - cells[qq][5]))
				{
					// Highest score made
					if ((cells[q][4]) < (cells[qq][4]))
					{
						final byte sz = cellMap[j][g];
						cellMap[j][g] = cellMap[j][h];
						cellMap[j][h] = sz;
						h = g + 1;
					}
				}
			}
		}
	}
	
	/**
	* Processes each stage
	*/
	private void advanceStage(int oracleCode)
	{
		switch (canvas.stateValues[77])
		{
			// WHEN IN THE FIRST STAGE, F1 FACES F2 AND F3 FACES F4, AND THEN DOES SOME PAIRING REORDERING
			case 1:
			
			// Group w holds standings rows w*columnCount to w*columnCount+3 in their stored order.
			// The three stages cover all six pairings of those four.
			for (int w=0; w<codeLength; w++)
			{
				resolveMatch(cells[0+w*columnCount][0],cells[1+w*columnCount][0], true);
				resolveMatch(cells[2+w*columnCount][0],cells[3+w*columnCount][0], true);
			}
			
			sortPairings();
			canvas.stateValues[77] = 2;
			break;
			
			// WHEN IN THE SECOND STAGE, F2 FACES F3 AND F4 FACES F1.
			// THEN IT DOES SOME PAIRING REORDERING
			case 2:
				
			for (int w=0; w<codeLength; w++)
			{
				resolveMatch(cells[1+w*columnCount][0],cells[2+w*columnCount][0], true);
				resolveMatch(cells[3+w*columnCount][0],cells[0+w*columnCount][0], true);
			}
			
			sortPairings();
			canvas.stateValues[77] = 3;
			break;
			
			// IN THE THIRD STAGE, F1 FACES F3 AND F2 FACES F4; THEN THE KNOCKOUT BRACKET IS BUILT
			case 3:
				
			// Stage 100 is kept unless the selected entrant is among the qualifiers, which raises
			// it to 4.
			canvas.stateValues[77] = 100;
			for (int w = 0; w < codeLength; w++)
			{
				resolveMatch(cells[0+w*columnCount][0],cells[2+w*columnCount][0], true);
				resolveMatch(cells[1+w*columnCount][0],cells[3+w*columnCount][0], true);
			}
			
			sortPairings();
			
			// The first of each group meets the second of the neighbouring group
			if (codeLength == 2)
			{
				int k = 0;
				// Bracket slots run 0-15 (eight groups), 16-23 (four groups), 24-27 and 28-29; the
				// first slot filled depends on the number of groups. Slots before that start are
				// left as they are.
				for (int v = 24; v < data.length; v++)
				{
					data[v] = 126;
				}
				data[24] = cellMap[0][0];
				data[25] = cellMap[1][1];
				data[26] = cellMap[0][1];
				data[27] = cellMap[1][0];
				if (
					cellMap[0][0] == canvas.selectedA
					|| cellMap[0][1] == canvas.selectedA
					|| cellMap[1][0] == canvas.selectedA
					|| cellMap[1][1] == canvas.selectedA
				) canvas.stateValues[77] = 4;

			}
			else if (codeLength == 4)
			{
				int k = 16;
				for (int v = 16; v < data.length; v++) data[v] = 126;
				// With four groups, slots 16-19 hold the first of group 0, second of group 1,
				// second of group 0 and first of group 1.
				for (int v = 0; v < codeLength; v+= 2)
				{
					data[k++] = cellMap[v][0];
					data[k++] = cellMap[v+1][1];
					data[k++] = cellMap[v][1];
					data[k++] = cellMap[v+1][0];
				}
				
				for (int v = 0; v < codeLength; v++)
				{
					if (
						cellMap[v][0] == canvas.selectedA
						|| cellMap[v][1] == canvas.selectedA
					)
					{
						canvas.stateValues[77] = 4;
						break;
					}
				}
			}
			else
			{
				int k = 0;
				for (int v = 0; v < data.length; v++) data[v] = 126;
				for (int v = 0; v < codeLength; v+= 2)
				{
					data[k++] = cellMap[v][0];
					data[k++] = cellMap[v+1][1];
					data[k++] = cellMap[v][1];
					data[k++] = cellMap[v+1][0];
				}
				for (int v = 0; v < codeLength; v++)
				{
					if (
						cellMap[v][0] == canvas.selectedA
						|| cellMap[v][1] == canvas.selectedA
					)
					{
						canvas.stateValues[77] = 4;
						break;
					}
				}
			}
			break;
			
			// THE FOURTH STAGE IS A PLAYOFF ...
			case 4:

			canvas.stateValues[77] = 100;
			
			for (int k=0; k < codeLength; k += 2)
			{
				// Winners go to column 3; a winner stored as -1 comes from an excluded entrant.
				cellMap[k][3] = (byte)resolveMatch(cellMap[k][0], cellMap[k+1][1], false);
				cellMap[k+1][3] = (byte)resolveMatch(cellMap[k][1], cellMap[k+1][0], false);
			}
			
			// If the selected entrant won its match, the next stage follows
			for (int k=0; k < codeLength; k++)
			{
				if (cellMap[k][3] == canvas.selectedA) canvas.stateValues[77] = 5;
			}

			if (codeLength == 2)
			{
				// With two groups the final always follows, whether or not the selected entrant
				// won.
				canvas.stateValues[77] = 7;
				int k = 0;
				data[28] = cellMap[0][3];
				data[29] = cellMap[1][3];
			}
			else if (codeLength == 4)
			{
				int k = 0;
				data[24] = cellMap[0][3];
				data[25] = cellMap[1][3];
				data[26] = cellMap[2][3];
				data[27] = cellMap[3][3];
			}
			else
			{
				int k = 0;
				data[16] = cellMap[0][3];
				data[17] = cellMap[1][3];
				data[18] = cellMap[2][3];
				data[19] = cellMap[3][3];
				data[20] = cellMap[4][3];
				data[21] = cellMap[5][3];
				data[22] = cellMap[6][3];
				data[23] = cellMap[7][3];
			}
			break;
			
			// ... AND THE FIFTH STAGE ANOTHER
			case 5:
			
			canvas.stateValues[77] = 100;
			
			if (codeLength == 4)
			{
				// With four groups the final always follows after this round.
				canvas.stateValues[77] = 7;
				int k = 0;
				cellMap[0][0] = (byte)resolveMatch(data[24],data[25], false);
				cellMap[1][0] = (byte)resolveMatch(data[26],data[27], false);
			}
			else
			{
				int k = 0;
				cellMap[0][0] = (byte)resolveMatch(data[16],data[17], false);
				cellMap[1][0] = (byte)resolveMatch(data[18],data[19], false);
				cellMap[2][0] = (byte)resolveMatch(data[20],data[21], false);
				cellMap[3][0] = (byte)resolveMatch(data[22],data[23], false);

				for (int v=0; v < 4; v++)
				{
					if (cellMap[v][0] == canvas.selectedA) canvas.stateValues[77] = 6;
				}
			}
			
			if (codeLength == 4)
			{
				data[28] = cellMap[0][0];
				data[29] = cellMap[1][0];
			}
			else
			{
				data[24] = cellMap[0][0];
				data[25] = cellMap[1][0];
				data[26] = cellMap[2][0];
				data[27] = cellMap[3][0];
			}
			break;
			
			// The semi-finals
			case 6:
			
			canvas.stateValues[77] = 7;
			
			int k = 0;
			cellMap[0][0] = (byte)resolveMatch(data[24],data[25], false);
			cellMap[1][0] = (byte)resolveMatch(data[26],data[27], false);
			
			data[28] = cellMap[0][0];
			data[29] = cellMap[1][0];
			break;
			
			// THE FINAL, SHOWING THE FINAL'S WINNER
			case 7:
			
			cellMap[0][0] = (byte)resolveMatch(data[28],data[29], false);
			
			// The losers of both semi-finals also play each other
			byte firstFinalist = data[28] == data[24] ? data[25] : data[24];
			byte secondFinalist = data[29] == data[26] ? data[27] : data[26];

			resolveMatch(firstFinalist, secondFinalist, false);

			canvas.stateValues[77] = 8;
			break; 
		}
		// The canvas is refreshed after every stage, and also for any stage value not handled
		// above.
		canvas.refresh();
	}
}
