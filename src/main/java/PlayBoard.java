import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* The PlayBoard class provides the core functionality
* of Fiver.
*/

class PlayBoard extends Canvas implements Runnable {

	private int moveCount = 0; //The number of moves in current game

	// Dimensions of the playing board

	private int width = 0; // play board width
	private int height = 0; // play board height
	private int imageWidth = 0;
	private int imageHeight = 0;
	private int boardSize = 0; // N for an NXN board

	// Drawing parameters

	private int marginX = 2;
	private int marginY = 2;
	private int cellWidth = 0;
	private int cellHeight = 0;
	/**
	 * Sleep in milliseconds per run loop: 300 while idle, 50 during a flip animation.
	 */
	private int delay = 300;

	// Cell cursor parameters

	private int cursorRow = 1; // the row the cursor is on
	/**
	 * The cursor is 1-based, in the range 1..boardSize; cells is indexed [col - 1][row - 1].
	 */
	private int cursorCol = 1; // the column the cursor is on

	// Threading, buffering, drawing-tracking variables

	private Thread thread = null; // our main thread
	private Image buffer = null; // off-screen image buffer
	private Graphics bufferGraphics = null; // graphics for the off-screen buffer
	private boolean painted = false; // have we painted this screen yet?
	private boolean stopped = false;
	private boolean gameOver = false;

	// Board array - keeps track of the board's state (0 white, 1 black)

	private int[][] cells;

	// Tiles: 0 white, 1 and 2 animation frames, 3 red

	private Image[] tiles = new Image[4];

	//Animation

	private boolean animating = false;
	/**
	 * Runs 0..2; a flip takes three steps, and cell states change only on the third.
	 */
	private int animationStep = 0;

	/**
	 * Instantiate Play Board
	 */

	public PlayBoard(int boardSize) {

		// Take care of all resource allocation here
		// in the constructor, including graphics in
		// the off-screen buffer. It doesn't make sense to
		// allocate these at 'paint' time since
		// constructors aren't called as many times.

		try {

			//-- Initialize
			width = getWidth();
			height = getHeight();
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
			imageWidth = buffer.getWidth();
			imageHeight = buffer.getHeight();
			this.boardSize = boardSize;
			moveCount = 0;

			//-- Initialize playing board cells to all white
			cells = new int[this.boardSize][this.boardSize];
			for (int i = 0; i < this.boardSize; i++) {
				for (int j = 0; j < this.boardSize; j++) {
					cells[i][j] = 0;
				}
			}

			//-- Layout playing board
			layoutBoard();

		} catch (Exception e) {

			System.gc(); // in hope of freeing some memory
		}

	}

	/**
	 * Redraws canvas
	 */

	public void paint(Graphics g) {
		// The first paint clears the whole screen once; after that only the off-screen buffer is
		// copied.
		if (!painted) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, width, height);
			painted = true;
		}

		// draw the buffer to the screen
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Intercepts Key Presses
	 */

	public void keyPressed(int keyCode) {
		// Keys are ignored mid-flip because run() reads cursorCol and cursorRow on every step;
		// moving now would animate around a different cell.
		if (!animating)
			handleKey(keyCode);
	}

	/**
	 * Intercepts key repeats
	 */

	public void keyRepeated(int keyCode) {
		if (!animating)
			handleKey(keyCode);
	}

	/**
	 * Handles key code passing for a key
	 */

	protected void handleKey(int keyCode) {
		if (gameOver)
			return;
		int action = getGameAction(keyCode);
		// The cursor is erased at its old position and redrawn at the new one, both in the buffer,
		// before the repaint.
		eraseCursor(cursorCol, cursorRow);

		// handle up, down, left, and right key actions
		// (navigation)
		switch (action) {
		case UP:
			if (cursorRow > 1)
				cursorRow--;
			break;
		case DOWN:
			if (cursorRow < boardSize)
				cursorRow++;
			break;
		case LEFT:
			if (cursorCol > 1)
				cursorCol--;
			break;
		case RIGHT:
			if (cursorCol < boardSize)
				cursorCol++;
			break;
		// Falls through to the default break. The move itself is carried out by run(), which sees
		// animating on its next pass.
		case FIRE:
			moveCount++;
			animating = true;
			delay = 50;
		default:
			break;
		}

		drawCursor(cursorCol, cursorRow);
		repaint();
		serviceRepaints();
	}

	/**
	 * The run method is where all the animation is done.
	 * No animation is done anywhere else than in here.
	 */

	public void run() {
		while (!stopped) {
			try {
				Thread.sleep(delay);
				// The win test comes before the animation step, so a completed board is detected
				// on the pass after the last flip.
				if (isSolved()) {
					//Game over
					bufferGraphics.setColor(0xFFFFFF);
					bufferGraphics.fillRect(0, 0, imageWidth, imageHeight);
					bufferGraphics.setColor(0x000000);
					bufferGraphics.drawString("     GAME OVER", 0,
							(height / 5) + 12, Graphics.TOP | Graphics.LEFT);
					bufferGraphics.drawString("  No. of moves: " + moveCount, 0,
							(height / 5) + 25, Graphics.TOP | Graphics.LEFT);
					repaint();
					serviceRepaints();
					// stopped ends this loop; gameOver makes handleKey ignore further keys.
					stopped = true;
					gameOver = true;
				}
				if (animating) {
					flipNeighborhood(cursorCol, cursorRow);
					animationStep++;
					// After three steps every cell in the plus-shaped neighbourhood has changed
					// colour exactly once.
					if (animationStep == 3) {
						animating = false;
						animationStep = 0;
						delay = 300;
					}
					repaint();
					serviceRepaints();
				}
			} catch (Exception e) {
				System.gc();
			}
		}
	}

	/**
	 * Layout board
	 */

	private void layoutBoard() {
		if (bufferGraphics != null) {
			bufferGraphics.setColor(0xFFFFFF);
			bufferGraphics.fillRect(0, 0, imageWidth, imageHeight);
			bufferGraphics.setColor(0x000000);

			// work out the number of cells that would fit for this board size
			cellWidth = (imageWidth - (2 * marginX)) / boardSize;
			cellHeight = (imageHeight - (2 * marginY)) / boardSize;

			// set width and height to be the same (so our grids are square)

			if (cellWidth > cellHeight)
				cellWidth = cellHeight;
			else
				cellHeight = cellWidth;

			// make the cell width an even number so we have a clear point to base
			// dot-flipping diameter on.

			adjustCellSize();

			/*
			 * Compensate for edge deficits (in cases where one was
			 * subtracted to get the even number)
			 * by stretching the margins on each edge.
			 */

			marginX = (imageWidth - (boardSize * cellWidth)) / 2;
			marginY = (imageHeight - (boardSize * cellHeight)) / 2;

			// Load the tile images.
			boolean imageError = false;
			// Must run after the cell size is final, because the tile set is chosen from
			// cellWidth.
			try {
				loadTiles();
			} catch (Exception ex) {
				imageError = true;
			}
			// On failure, only the message stays in the buffer; no grid or tiles are drawn and the
			// cursor is not placed. gameOver makes handleKey ignore keys, as there is nothing to flip.
			if (imageError == true) {
				gameOver = true;
				bufferGraphics.drawString("     Screen size", 0,
						(height / 5) + 12, Graphics.TOP | Graphics.LEFT);
				bufferGraphics.drawString("       is small ", 0,
						(height / 5) + 25, Graphics.TOP | Graphics.LEFT);
				return;
			}

			// this line count is just a sanity check in case
			// there's a rounding error somewhere

			int linecount = 0;

			// draw the columns

			for (int x = marginX; (x <= imageWidth) && (linecount <= boardSize);

			x += cellWidth, linecount++) {
				bufferGraphics.drawLine(x, marginY, x, (boardSize * cellHeight)
						+ marginY);
			}

			// draw the rows

			linecount = 0;

			for (int y = marginY; (y <= imageHeight) && (linecount <= boardSize);

			y += cellHeight, linecount++) {
				bufferGraphics.drawLine(marginX, y, (boardSize * cellWidth)
						+ marginX, y);
			}

			// fill each grid with the initial piece

			for (int row = 0, y = marginY; (row < boardSize); row++, y += cellHeight) {
				for (int col = 0, x = marginX; (col < boardSize); col++, x += cellWidth) {
					// Each tile is centred horizontally at the cell's midpoint and vertically
					// using the height of tiles[0].
					bufferGraphics.drawImage(tiles[0], x
							+ (cellWidth / 2), y
							+ ((cellHeight - tiles[0].getHeight()) / 2),
							Graphics.TOP | Graphics.HCENTER);
				}
			}

			//Reset cursor to the first cell
			cursorCol = 1;
			cursorRow = 1;
			drawCursor(cursorCol, cursorRow);

		}
	}

	// Synchronized with flipNeighborhood: both threads set the colour of the shared bufferGraphics.
	private synchronized void drawCursor(int col, int row) {
		bufferGraphics.setColor(0x000000);
		// Inset by one pixel inside the grid lines, so erasing in white leaves the grid intact.
		bufferGraphics.drawRect(marginX + (cellWidth * (col - 1)) + 1, marginY
				+ (cellHeight * (row - 1)) + 1, cellWidth - 2, cellHeight - 2);
	}

	private void eraseCursor(int col, int row) {
		bufferGraphics.setColor(0xFFFFFF);
		bufferGraphics.drawRect(marginX + (cellWidth * (col - 1)) + 1, marginY
				+ (cellHeight * (row - 1)) + 1, cellWidth - 2, cellHeight - 2);
	}

	/**
	 * Flips the cells around the specified cell
	 * @param col cell column
	 * @param row cell row
	 */

	private synchronized void flipNeighborhood(int col, int row) {
		// Neighbours past an edge are skipped; col - 1 != 0 is the same as col > 1.
		flipCell(col, row);
		if (col - 1 != 0)
			flipCell(col - 1, row);
		if (col + 1 <= boardSize)
			flipCell(col + 1, row);
		if (row - 1 != 0)
			flipCell(col, row - 1);
		if (row + 1 <= boardSize)
			flipCell(col, row + 1);

	}

	/**
	 * Flips a cell between a black dot and a white dot
	 * @param col cell column
	 * @param row cell row
	 */

	private void flipCell(int col, int row) {

		// A white cell shows tiles 1, 2, 3 over steps 0, 1, 2, and a black cell shows tiles 2, 1,
		// 0. The state is stored only on the third step.
		if (cells[col - 1][row - 1] == 0) {
			if ((animationStep + 1) == 3)
				cells[col - 1][row - 1] = 1;
			bufferGraphics.drawImage(tiles[animationStep + 1],
					marginX + (cellWidth * (col - 1)) + (cellWidth / 2), marginY
							+ (cellHeight * (row - 1))
							+ ((cellHeight - tiles[0].getHeight()) / 2),
					Graphics.TOP | Graphics.HCENTER);
		} else {
			bufferGraphics.setColor(0xFFFFFF);
			if ((animationStep + 1) == 3)
				cells[col - 1][row - 1] = 0;
			bufferGraphics.drawImage(tiles[2 - animationStep], marginX
					+ (cellWidth * (col - 1)) + (cellWidth / 2), marginY
					+ (cellHeight * (row - 1))
					+ ((cellHeight - tiles[0].getHeight()) / 2),
					Graphics.TOP | Graphics.HCENTER);

		}
	}

	/**
	 * Check if the whole board is black
	 * @return boolean true if success, false if fail
	 */

	private boolean isSolved() {
		for (int i = 0; i < boardSize; i++)
			for (int j = 0; j < boardSize; j++)
				if (cells[i][j] == 0)
					return false;
		return true;
	}

	private void loadTiles() throws Exception {
		try {
			Image tmpImg = null;
			Graphics g = null;

			String frontImageName = null;
			String backImageName = null;
			int internalImageSize = 0;
			int firstFrameSize = 0;
			int secondFrameSize = 0;

			// cellWidth buckets: above 28 uses 22 px images, 22..28 uses 14, 17..21 uses 10,
			// 12..16 uses 8, and 10..11 uses 6; below 10 is refused.
			if (cellWidth > 28) {
				frontImageName = "/res/22x22white.png";
				backImageName = "/res/22x22red.png";
				internalImageSize = 22;
				firstFrameSize = 8;
				secondFrameSize = 16;
			} else if ((cellWidth <= 28) && (cellWidth > 21)) {
				frontImageName = "/res/14x14white.png";
				backImageName = "/res/14x14red.png";
				internalImageSize = 14;
				firstFrameSize = 6;
				secondFrameSize = 10;
			} else if ((cellWidth <= 21) && (cellWidth > 16)) {
				frontImageName = "/res/10x10white.png";
				backImageName = "/res/10x10red.png";
				internalImageSize = 10;
				firstFrameSize = 4;
				secondFrameSize = 8;
			} else if ((cellWidth <= 16) && (cellWidth > 11)) {
				frontImageName = "/res/8x8white.png";
				backImageName = "/res/8x8red.png";
				internalImageSize = 8;
				firstFrameSize = 2;
				secondFrameSize = 6;
			} else if ((cellWidth <= 11) && (cellWidth >= 10)) {
				frontImageName = "/res/6x6white.png";
				backImageName = "/res/6x6red.png";
				internalImageSize = 6;
				firstFrameSize = 2;
				secondFrameSize = 4;
			} else {
				throw new Exception("Screen size is small");
			}

			//Load front image
			tiles[0] = Image.createImage(frontImageName);
			tiles[3] = Image.createImage(backImageName);

			//Create animation image
			tmpImg = Image.createImage(internalImageSize, internalImageSize);
			g = tmpImg.getGraphics();
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, internalImageSize, internalImageSize);
			// This clip shows a centred square of the red tile on white. With 22 px images, the
			// origin is 11 - 4 = 7 and the size is 8; the second frame uses 16, with origin 3.
			g.setClip((internalImageSize / 2) - (firstFrameSize / 2),
					(internalImageSize / 2) - (firstFrameSize / 2),
					firstFrameSize, firstFrameSize);
			g.drawImage(tiles[3], 0, 0, Graphics.TOP
					| Graphics.LEFT);

			tiles[1] = tmpImg;

			//Create second Animation image
			tmpImg = Image.createImage(internalImageSize, internalImageSize);
			g = tmpImg.getGraphics();
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, internalImageSize, internalImageSize);
			g.setClip((internalImageSize / 2) - (secondFrameSize / 2),
					(internalImageSize / 2) - (secondFrameSize / 2), secondFrameSize,
					secondFrameSize);
			g.drawImage(tiles[3], 0, 0, Graphics.TOP
					| Graphics.LEFT);

			tiles[2] = tmpImg;
		} catch (Exception ex) {
			// Any failure, including a missing resource, is reported as the same message that
			// layoutBoard shows.
			throw new Exception("Screen size is small");
		}
	}

	/**
	 * Adjust the cell size, the cells must be sized an even number
	 */

	private void adjustCellSize() {
		// An odd size is rounded up if it still fits, otherwise down. With 33, boardSize 5 and
		// marginX 2: 34*5 + 2 = 172 < 176, so the size becomes 34.
		if ((cellWidth % 2) != 0) {
			if ((((cellWidth + 1) * boardSize) + marginX) < imageWidth
					& ((((cellWidth + 1) * boardSize) + marginX) < imageHeight)) {
				// our cell size + 1 would fit okay on the screen
				cellWidth++;
				cellHeight = cellWidth;
			} else {
				// otherwise, we have to subtract one
				cellWidth--;
				cellHeight = cellWidth;
			}
		}
	}

	/**
	 * Starts the animation thread
	 */

	public void start() {
		// A board starts its thread at most once.
		if (thread == null) {
			thread = new Thread(this);
			stopped = false;
			thread.start();
		}
	}

	/**
	 * Stops the animation thread
	 */

	public void stop() {
		// The thread exits after its current sleep and step finish.
		stopped = true;
	}
}
