import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Reel {

	// objeto que contiene el estado global del juego.
	public Game game = null;

	// estado del reel (0 inmovil, 2 en transicion).
	public int state;

	// posicion X donde se imprime el reel.
	public int posX;

	// posicion Y donde se imprime el reel.
	public int posY;

	// reel con el que se comparten las casillas laterales.
	public Reel partnerReel = null;

	// indica que el reel mueve tambien a su reel pareja.
	private boolean isMaster = false;

	// tipo de reel que se utiliza.
	private int type;

	// numero de fases del reel.
	public int phaseCount;

	// fase actual.
	public int phase = 0;

	// cantidad de cuadros.
	public int frameCount;

	// cuadro actual.
	public int frame = 0;

	// numero de estados.
	public int stateCount;

	// estado actual.
	public int stateIndex = 0;

	// numero de indices por cuadro.
	private int indexCount;

	// guarda el tiempo de la ultima vez que se movio el reel.
	public long startTime;

	// numero de movimientos pendientes de aplicar.
	private int pending;

	// desplazamiento que se muestra actualmente en el dial.
	private int dialOffset;

	// indica si el dial se dibuja con su posicion real.
	private boolean animating = true;

	// numero de cuadros restantes de la transicion.
	private int hits;

	// direccion del movimiento (1 adelante, 2 atras).
	public int direction;

	// imagenes de las marcas del dial.
	public static int[] tickImages;

	// transformaciones de las marcas del dial.
	public static int[] tickTransforms;

	// posicion X de las marcas del dial.
	public static int[] tickX;

	// posicion Y de las marcas del dial.
	public static int[] tickY;

	// transformaciones del dial del ATM.
	public static int[] atmTransforms;

	// tipo de dial que se dibuja.
	public int dialType;

	// imagenes del dial del ATM.
	public static int[] atmImages;

	// posicion X de la aguja del dial.
	public static int[] handX;

	// posicion Y de la aguja del dial.
	public static int[] handY;

	// aspectos que pertenecen al reel.
	public Sprite[] sprites;

	// imagen de cada pieza por cuadro, indice y fase.
	public int[][][] tileIds;

	// dato de cada pieza por cuadro, indice y fase.
	public int[][][] tileData;

	// aspectos enlazados a cada aspecto.
	private int[][] links;

	// tipo de cada enlace.
	public int[][] linkKinds;

	// estado requerido por cada enlace.
	private int[][] linkStates;

	// visibilidad de cada aspecto segun el tablero.
	public boolean[][] visibility;

	// imagen base del recuadro por tipo de reel.
	public static int[] frameMirror;

	// imagen del recuadro por tipo de reel.
	public static int[] frameImages;

	// transformaciones de la primera mitad del recuadro.
	public static int[] frameTransforms1;

	// transformaciones de la segunda mitad del recuadro.
	public static int[] frameTransforms2;

	// anclas de la primera mitad del recuadro.
	public static int[] frameAnchors1;

	// anclas de la segunda mitad del recuadro.
	public static int[] frameAnchors2;

	// desplazamientos del recuadro.
	public static int[][] frameX;
	/**
	 * Indexed [type][tile] like frameX.
	 */
	public static int[][] frameY;

	// imagenes de las casillas.
	public static int[][] tileImages1;
	public static int[][] tileImages2;

	// posiciones y anclas de las casillas.
	public static int[][] tileX1;
	public static int[][] tileX2;
	public static int[][] tileY1;
	public static int[][] tileY2;
	public static int[][] tileAnchor1;
	public static int[][] tileAnchor2;
	public static int[][] tileAnchor4;

	// transformaciones de las casillas.
	public static int[][] tileTransforms1;
	public static int[][] tileTransforms2;

	/**
	 * Positions of the third and fourth draws in drawTile, both made with the second image.
	 */
	public static int[][] tileX3;
	public static int[][] tileX4;
	public static int[][] tileY3;
	public static int[][] tileY4;
	public static int[][] tileAnchor3;

	// tipos de casilla del tablero.
	public static int[][] boardTiles;

	// respaldo del estado mientras se simula un movimiento.
	public int savedFrame;
	/**
	 * Written by updateReel and read back by restoreReel.
	 */
	public int savedPhase;
	public int savedStateIndex;
	public int savedDirection;


	/**
	 * Constructor del reel.
	 */
	public Reel(Game game, int type) {
		super();
		this.game = game;
		this.type = type;
		// Defaults until load() reads the real counts.
		this.frameCount = 4;
		this.phaseCount = 3;
		this.stateCount = 2;

		if (type == 8) {
		   this.dialType  = 1;
		   this.isMaster = false;
		} else if (type == 7) {
		   this.dialType = 2;
		   this.isMaster = true;
		}
        else {
			this.dialType = 0;
            this.isMaster = true;
        }

		// -2 means no countdown is running.
		startTime = -2;

	}

	/**
	 * Descarta los movimientos pendientes.
	 */
	public final void resetPending() {

		pending   = 0;
		dialOffset = 0;

	}

	/**
	 * Inicializa el reel en su posicion inicial.
	 */
	public final void reset() {

		state = 0;
		startTime    = -2;
		pending      	  = 0;
		dialOffset        = 0;
		phase    = 0;
		stateIndex = 0;
		frame       = 0;

	}

	/**
	 * Inicializa el reel en la posicion alterna.
	 */
	public final void resetAlternate() {

		state = 0;
		startTime    = -2;
		pending      	  = 0;
		dialOffset        = 0;
		// Frame 2 with 2 frames per state matches state index 1.
		phase    = 2;
		stateIndex = 1;
		frame       = 2;

	}

	/**
	 * Establece las coordenadas donde se colocara el reel.
	 * @param x posicion X del reel.
	 * @param y posicion Y del reel.
	 */
	public final void setOrigin(int x, int y) {

		posX = x;
		posY = y;

	}

	/**
	 * Devuelve el numero de posiciones del reel.
	 * @return fases por estados.
	 */
	private int getLength() {

		// Positions of the reel. With defaults, 3 * 2 = 6.
		return phaseCount * stateCount;

	}

	/**
	 * Devuelve el numero de cuadros por estado.
	 * @return el numero de cuadros por estado.
	 */
	private int getCount() {

		// Integer division. With defaults, 4 / 2 = 2 frames per state.
		return frameCount / stateCount;

	}

	/**
	 * Actualiza la animacion del reel.
	 * @param showReel indica si se puede aplicar el movimiento pendiente.
	 */
	public final void update(boolean showReel) {

		// si esta inmovil.
		if (state == 0) {

			// Milliseconds without input before pending movements are applied.
			int motion = 500;

			if (game.gameType == 4 && (game.subMode == 1 ||
			   game.subMode == 2 || game.subMode == 4)) {

				motion = 800;

			}

			// si ha pasado el tiempo de espera desde el ultimo boton.
			if (startTime != -2 && currentTime() - startTime > motion) {

		       startTime = -1;

			}
            else if (pending != 0) {
		       // Keeps the preview up to date while input is still arriving.
		       sync();
			}

			// si se vencio el limite del tiempo de respuesta del jugador.
			if (startTime == -1 && showReel) {

			   startTime = -2;
			   jump(true);

			}

		}

		// si se realiza una transicion.
		if (state == 2) {

		   // si el numero de cuadros restantes es uno.
           if (Math.abs(hits) == 1 && (game.phaseCount != 19)) {
			  game.phaseCount = 3;
	       }

		   // si ya es el ultimo cuadro.
  	       if (hits == 0) {

		      animating = true;
	          game.phaseCount = 2;
	          state = 0;

		   }
           else if (hits > 0) {
			   stepForward();
		   }
           else if (hits < 0) {
		      stepBack();
		   }

		}

	}

	/**
	 * Manda el reel a una posicion especifica sin verificar
	 * limites de tiempo.
	 */
	public final void jumpToCoord(int x) {

		animating = false;
		// Direction is always forward here. A negative count still steps backward in update().
		direction = 1;

		// -1 means one full turn: positions * frames per state. With defaults that is 3*2*2 = 12
		// frames, which ends on the starting position.
		if (x == -1) {
			hits = getLength() * getCount() * 1;
		}
        else {
	        hits = x;
		}

		// The partner repeats this call with the same count. The call stops only when the partner
		// is not master.
		if (partnerReel != null && isMaster) {
            partnerReel.jumpToCoord(hits);
		}

		state = 2;

	}

	/**
	 * Inicia la transicion con los movimientos pendientes.
	 * @param del indica si el dial se alinea con la posicion real.
	 */
	private void jump(boolean del) {

		// Java's remainder keeps the sign. For example, -7 with length 6 gives -1, which is one
		// step backward.
		pending %= getLength();
		dialOffset %= frameCount * phaseCount;

		// si no hubo movimientos.
		if (pending == 0) {

			game.stateTime = -2;
			game.phaseCount = 4;
		    state = 0;
            game.retryFlag = false;

		   return;

		}

        GameScreen.playDefaultSound();

		// The partner below is started with false, so its dial shows the first image during the
		// move.
		animating = del;

		// indica la direccion que toma el reel.
		if (pending > 0) {
			direction = 1;
		}
        else {
			direction = 2;
		}

		// numero de cuadros restantes.
		hits = pending * getCount();

		// si existe un reel pareja.
		if (partnerReel != null) {

			// si se mueve en sincronia.
			if (isMaster) {

				// Copies pending before the partner's jump, which normalises it and clears it.
				partnerReel.pending = pending;
				partnerReel.jump(false);

			}
            else if (del) {

				// alineamos los reeles en sentidos opuestos.
				if (direction == 1) {
                   // The non-master reel turns its partner the opposite way.
                   partnerReel.direction = 2;
				}
                else {
                   partnerReel.direction = 1;
				}

			}

		}

		if (type == 7) {

		   // Passes the frame, phase and state the reel will end on.
		   int sequence [] = next(hits);

           game.moveSlotMatch(sequence[0], sequence[1], sequence[2], direction);

		}

		// A slotPieces entry of -1 means no piece in that slot.
		if (game.slotPieces[1] != -1) {

			Junction junction = game.pieces[game.slotPieces[1]];

			if (junction.kind == 2) {
				junction.waitingFlag = true;
			}

		}

		if (game.slotPieces[3] != -1) {

			Junction junction = game.pieces[game.slotPieces[3]];

			if (junction.kind == 8) {
				junction.waitingFlag = true;
			}

		}

		if (game.slotPieces[2] != -1) {

			Junction junction = game.pieces[game.slotPieces[2]];

			if (junction.kind == 4) {
				junction.waitingFlag = true;
			}

		}

		// Cleared so that idle updates do not call sync on a movement already started.
		pending = 0;

		state = 2;

	}

	/**
	 * Agrega un movimiento hacia adelante.
	 */
	public final void movForward() {

		// si se esta realizando un movimiento.
		if (state == 2) {
			return;
		}

		pending++;

		sync();

		// Each press restarts the wait before the movement is applied.
		startTime = currentTime();

	}

	/**
	 * Agrega un movimiento hacia atras.
	 */
	public final void movBack() {

		if (state == 2) {
			return;
		}

		pending--;

		sync();

		startTime = currentTime();

	}

	/**
	 * Avanza la transicion un cuadro.
	 */
	private void stepForward() {

		hits--;
		frame++;

		// Frame overflow moves to the next phase, which wraps modulo phaseCount.
		if (frame >= frameCount) {

			frame = 0;
			phase++;

			if (phase >= phaseCount) {
				phase = 0;
			}

		}

		// Checked after the wrap, so the state advances on every frame that is a multiple of
		// frames per state, frame 0 included. With defaults that is frames 0 and 2.
		if (frame % getCount() == 0) {

			stateIndex++;

			if (stateIndex >= stateCount) {
				stateIndex = 0;
			}

		}

	}

	/**
	 * Retrocede la transicion un cuadro.
	 */
	private void stepBack() {

		hits++;
		frame--;

		if (frame < 0) {

			frame = frameCount - 1;

			phase--;
			if (phase < 0) {
				phase = phaseCount - 1;
			}

		}

		// The state goes back when the frame landed on is a multiple of frames per state.
		if (frame % (frameCount / stateCount) == 0) {

			stateIndex--;

			if (stateIndex < 0) {
				stateIndex = stateCount - 1;
			}

		}

	}

	/**
	 * Dibuja el recuadro del reel.
	 * @param g objeto donde se imprimira el grafico.
	 * @param tile cuadro a dibujar.
	 */
	private void drawLastFrame(Graphics g, int tile) {

		// obtenemos el identificador de la imagen.
		int code = frameImages[type];

		// indica si la imagen se refleja.
		int altercode = frameMirror[type];

		// los cuadros impares usan la imagen siguiente.
		if ( tile % 2 == 1 ) {

			if (altercode != 0) {
				altercode = 1;
			}
			code++;

		}

		SpriteSheet slice = getGlyph( code );

		slice.setTransform(frameTransforms1[tile] ^ altercode);

		slice.drawFrameAnchored(
			g,
			posX + frameX[type][tile],
			posY + frameY[type][tile],
			frameAnchors1[tile]);

		slice.setTransform(frameTransforms2[tile] ^ altercode);

		slice.drawFrameAnchored(
			g,
			posX + frameX[type][tile],
			posY + frameY[type][tile],
			frameAnchors2[tile]);

	}

	/**
	 * Dibuja las imagenes de una casilla.
	 * @param g donde se dibujaran las imagenes.
	 * @param tile cuadro a dibujar.
	 */
	private void drawTile(Graphics g, int tile) {

		int row = type;

		// la ultima fila se usa cuando la casilla no tiene contenido.
		if (row == 3 && (game.gameType == 2 || game.gameType == 0
				&& boardTiles[game.world][game.level] <= 0)) {
			row = tileImages1.length - 1;
		}

		SpriteSheet slice =  getGlyph(tileImages1[row][tile]);
		SpriteSheet slice2 = getGlyph(tileImages2[row][tile]);

		slice.setTransform(tileTransforms1[row][tile]);

		slice.drawFrameAnchored(
			g, posX + tileX1[row][tile], posY + tileY1[row][tile],
			tileAnchor1[row][tile]);

		slice.setTransform(tileTransforms2[row][tile]);

		slice.drawFrameAnchored(
			g,
			posX + tileX2[row][tile],
			posY + tileY2[row][tile],
			tileAnchor2[row][tile]);

		slice2.setTransform(tileTransforms1[row][tile]);

		slice2.drawFrameAnchored(
			g,
			posX + tileX3[row][tile],
			posY + tileY3[row][tile],
			tileAnchor3[row][tile]);

		slice2.setTransform(tileTransforms2[row][tile]);

		slice2.drawFrameAnchored(
			g,
			posX + tileX4[row][tile],
			posY + tileY4[row][tile],
			tileAnchor4[row][tile]);

	}

	/**
	 * Dibuja el reel, sus aspectos y su dial.
	 * @param g donde se dibujaran las imagenes.
	 */
	public final void paint(Graphics g) {

		int terrain = 0;
		int cellValue = game.level;

		if (game.gameType == 0) {
		   cellValue = boardTiles[game.world][game.level];
		}

		switch (type) {

			case 0:
			case 1:
			case 2:
			case 4:
			case 5: {

				drawLastFrame(g, frame);

				// && binds before ||. Only the frame is drawn for type 4 in gameType 2, or outside
				// gameType 2 when the cell is 0, or when the cell is 1 and phaseCount is 31.
				if (type == 4 && game.gameType == 2 || game.gameType != 2
						&& (cellValue == 0 || cellValue == 1 && game.phaseCount == 31)) {
					break;
				}

				if ((cellValue == 1) && (game.phaseCount == 30 ||
					game.phaseCount == 28)) {
				   terrain = 1;
				}

				// Types 4 and 5 shift the strip area up on frame 0, and the other types on frame
				// 2.
				int flip = type != 4 && type != 5 ? 0 : 1;

				if (terrain != 0) {

					SpriteSheet slice = getGlyph(tileImages1[type][frame]);

					int alto = posY + tileY1[type][frame];

					// determinamos si la imagen sube o baja.
					if (flip != 0 && frame == 0 || flip == 0 && frame == 2) {
					   alto -= slice.frameHeight;
					}

					// dibujamos la casilla en franjas de 8 pixeles.
					for (int i = 0; i < slice.frameHeight; i += 8) {

					  g.setClip(
						 0, alto + i,
						 GameCanvas.screenWidth, game.fadeStep);

			          drawTile(g, frame);

					}

					// The full-screen clip must be restored, or everything drawn afterwards stays
					// clipped.
					g.setClip( 0, 0, GameCanvas.screenWidth,
					   GameCanvas.screenHeight);

				}

				if (terrain != 0) {

					SpriteSheet slice = getGlyph(tileImages2[type][frame]);

					int alto = posY + tileY3[type][frame];

					if (flip != 0 && frame == 0 || flip == 0 && frame == 2) {
					   alto -= slice.frameHeight;
					}

					for (int i = 0; i < slice.frameHeight; i += 8) {

					  g.setClip(
						 0, alto + i,
						 GameCanvas.screenWidth, game.fadeStep);

			          drawTile(g, frame);

					}

					g.setClip( 0, 0, GameCanvas.screenWidth,
					   GameCanvas.screenHeight);

				}
				else {

					drawTile(g, frame);

				}

				break;
			}

			case 3:

			    drawLastFrame(g, frame);

				if (cellValue >= 0 && (cellValue != 1 || game.phaseCount != 31)) {

					if ((cellValue == 1) && (game.phaseCount == 30 ||
						game.phaseCount == 28)) {

					   terrain = 1;

					}

					if (terrain != 0) {

						SpriteSheet slice = getGlyph(
						    tileImages1[type][frame]);

						int alto = posY + tileY1[type][frame];

						if (frame == 0) {
 						   alto -= slice.frameHeight;
						}

						int savedLevel =  game.level;

						// dibujamos la casilla sin contenido.
						game.level = 0;

						drawTile(g, frame);

						game.level = savedLevel;

						for (int i = 0; i < slice.frameHeight; i += 8) {

						  g.setClip(
							 0, alto + i,
							 GameCanvas.screenWidth, game.fadeStep);

				          drawTile(g, frame);

						}

						g.setClip( 0, 0, GameCanvas.screenWidth,
						   GameCanvas.screenHeight);

					}

					if (terrain != 0) {

						SpriteSheet slice = getGlyph(
						    tileImages2[type][frame]);

						int alto = posY + tileY3[type][frame];

						if (frame == 2) {
 						   alto -= slice.frameHeight;
						}

						int savedLevel =  game.level;

						game.level = 0;

						drawTile(g, frame);

						game.level = savedLevel;

						for (int i = 0; i < slice.frameHeight; i += 8) {

						  g.setClip(
							 0, alto + i,
							 GameCanvas.screenWidth, game.fadeStep);

				          drawTile(g, frame);

						}

						g.setClip( 0, 0, GameCanvas.screenWidth,
						   GameCanvas.screenHeight);

					}
					else {

						drawTile(g, frame);

					 }

				} else if ( (cellValue == 1) && (game.phaseCount == 31) ) {

					int savedLevel =  game.level;

					game.level = 0;

					drawTile(g, frame);

					game.level = savedLevel;

				} else {

					drawTile(g, frame);

				}

				break;

			case 6: {

				SpriteSheet slice = getGlyph(99);

				SpriteSheet slice2 = getGlyph(100);

				// Only frames 0 and 1 draw the back image. The overlay below is drawn on every
				// frame.
				switch (frame) {

					case 0 :

						slice.setTransform(1);
						slice.drawFrameAnchored(g, posX, posY, 40);
						slice.setTransform(0);
						slice.drawFrameAnchored(g, posX, posY, 36);
						slice.setTransform(3);
						slice.drawFrameAnchored(g, posX, posY, 24);
						slice.setTransform(2);
						slice.drawFrameAnchored(g, posX, posY, 20);

					break;

					case 1 :

						slice2.setTransform(1);
						slice2.drawFrameAnchored(g, posX, posY, 40);
						slice2.setTransform(0);
						slice2.drawFrameAnchored(g, posX, posY, 36);
						slice2.setTransform(3);
						slice2.drawFrameAnchored(g, posX, posY, 24);
						slice2.setTransform(2);
						slice2.drawFrameAnchored(g, posX, posY, 20);

				        break;

					default : break;

				}

				SpriteSheet slice3 = getGlyph(101);

				slice3.setTransform(1);
				slice3.drawFrameAnchored(g, posX, posY, 10);
				slice3.setTransform(0);
				slice3.drawFrameAnchored(g, posX, posY, 6);

				break;
			}

			case 7: {

			    SpriteSheet pop = getGlyph(112);

			    SpriteSheet push = getGlyph(113);

				// Type 7 uses frames 0 to 7, with even frames taking one image and odd frames the
				// other.
				switch (frame) {

					case 0:
					case 2:
					case 4:
					case 6:

						pop.setTransform(1);
						pop.drawFrameAnchored(g, posX, posY, 40);
						pop.setTransform(0);
						pop.drawFrameAnchored(g, posX, posY, 36);
						pop.setTransform(3);
						pop.drawFrameAnchored(g, posX, posY, 24);
						pop.setTransform(2);
						pop.drawFrameAnchored(g, posX, posY, 20);

					break;

					case 1:
					case 3:
					case 5:
					case 7:

						push.setTransform(1);
						push.drawFrameAnchored(g, posX, posY, 40);
						push.setTransform(0);
						push.drawFrameAnchored(g, posX, posY, 36);
						push.setTransform(3);
						push.drawFrameAnchored(g, posX, posY, 24);
						push.setTransform(2);
						push.drawFrameAnchored(g, posX, posY, 20);

				        break;

					default : break;

				}

				switch (frame) {

					case 0: {

						SpriteSheet image1 = getGlyph(114);

						image1.setTransform(1);
						image1.drawFrameAnchored(g, posX, posY - 41, 24);
						image1.setTransform(0);
						image1.drawFrameAnchored(g, posX, posY - 41, 20);

						break;
					}

					case 1: {

						SpriteSheet image2 = getGlyph(115);

						image2.setTransform(0);
						image2.drawFrameAnchored(g, posX, posY, 3);

						break;
					}

					case 2: {

						SpriteSheet image3 = getGlyph(116);

						image3.setTransform(0);
						image3.drawFrameAnchored(g, posX, posY, 33);
						image3.setTransform(2);
						image3.drawFrameAnchored(g, posX, posY, 17);

						break;
					}

					case 3: {

						SpriteSheet image2 = getGlyph(115);

						image2.setTransform(2);
						image2.drawFrameAnchored(g, posX, posY, 3);

						break;
					}

					case 4: {

						SpriteSheet image1 = getGlyph(114);

						image1.setTransform(3);
						image1.drawFrameAnchored(g, posX, posY + 41, 40);
						image1.setTransform(2);
						image1.drawFrameAnchored(g, posX, posY + 41, 36);

						break;
					}

					case 5: {

						SpriteSheet image2 = getGlyph(115);

						image2.setTransform(3);
						image2.drawFrameAnchored(g, posX, posY, 3);

						break;
					}

					case 6: {

						SpriteSheet image3 = getGlyph(116);

						image3.setTransform(1);
						image3.drawFrameAnchored(g, posX, posY, 33);
						image3.setTransform(3);
						image3.drawFrameAnchored(g, posX, posY, 17);

						break;
					}

					case 7: {

						SpriteSheet image2 = getGlyph(115);

						image2.setTransform(1);
						image2.drawFrameAnchored(g, posX, posY, 3);

						break;
					}

					default : break;

				}

				break;
			}

			case 8:

				switch (frame) {

					case 0: {

						SpriteSheet dial1 = getGlyph(103);

						dial1.setTransform(1);
						dial1.drawFrameAnchored(g, posX, posY, 40);
						dial1.setTransform(0);
						dial1.drawFrameAnchored(g, posX, posY, 36);
						dial1.setTransform(3);
						dial1.drawFrameAnchored(g, posX, posY, 24);
						dial1.setTransform(2);
						dial1.drawFrameAnchored(g, posX, posY, 20);

						break;
					}

					case 1: {

						SpriteSheet letters0 = getGlyph(104);
						SpriteSheet letters1 = getGlyph(106);

						letters1.setTransform(1);
						letters1.drawFrameAnchored(g, posX, posY, 40);
						letters0.setTransform(0);
						letters0.drawFrameAnchored(g, posX, posY, 36);
						letters0.setTransform(3);
						letters0.drawFrameAnchored(g, posX, posY, 24);
						letters1.setTransform(2);
						letters1.drawFrameAnchored(g, posX, posY, 20);

						break;
					}

					case 2: {

						SpriteSheet frames1 = getGlyph(105);

						frames1.setTransform(1);
						frames1.drawFrameAnchored(g, posX, posY, 40);
						frames1.setTransform(0);
						frames1.drawFrameAnchored(g, posX, posY, 36);
						frames1.setTransform(3);
						frames1.drawFrameAnchored(g, posX, posY, 24);
						frames1.setTransform(2);
						frames1.drawFrameAnchored(g, posX, posY, 20);

						break;
					}

					case 3: {

						SpriteSheet letters0 = getGlyph(104);
						SpriteSheet letters1 = getGlyph(106);

						letters0.setTransform(1);
						letters0.drawFrameAnchored(g, posX, posY, 40);
						letters1.setTransform(0);
						letters1.drawFrameAnchored(g, posX, posY, 36);
						letters1.setTransform(3);
						letters1.drawFrameAnchored(g, posX, posY, 24);
						letters0.setTransform(2);
						letters0.drawFrameAnchored(g, posX, posY, 20);

						break;
					}

				    default : break;

				}

				break;

			default : break;

		 }

		// imprimir los aspectos de los jugadores.
		for (int i = 0; i < sprites.length; i++) {

			// In these phases on level 1, visibility column 1 is used directly instead of
			// isSpriteVisible.
			if (game.level == 1 &&
			   (game.phaseCount == 31 || game.phaseCount == 30 || game.phaseCount == 28)) {

				if (visibility[sprites[i].index][1]) {
				    sprites[i].draw(g);
				}

			} else if (isSpriteVisible( sprites[i] )) {
			     sprites[i].draw(g);
			}

		}

		drawLastDial(g);

	}

	/**
	 * Dibuja el dial que indica la posicion del reel.
	 * @param g donde se dibujaran las imagenes.
	 */
	private void drawLastDial(Graphics g) {

		int codes;

		if (state == 0) {

			// acercamos el dial un paso a los movimientos pendientes.
			if (dialOffset != pending * (frameCount / stateCount)) {

				if (dialOffset < pending * (frameCount / stateCount)) {

					dialOffset++;

					if (type == 7) {
					   dialOffset++;
					}

				} else if (dialOffset > pending * (frameCount / stateCount)) {

					dialOffset--;

					if (type == 7) {
					   dialOffset--;
					}

				}

			}

			codes = dialOffset;

		// si se esta realizando la transicion.
		} else {

			// During a transition the dial shows the frames still left, and the idle offset is
			// dropped.
			dialOffset = 0;
			codes = hits;

		}

		// Java's remainder can be negative. For example, -3 of 12 becomes 9 after the adjustment
		// below.
		int index = codes % (frameCount * phaseCount);

		// ajustamos el resultado.
		if (index < 0) {
			index = (frameCount * phaseCount) + index;
		}

		if (dialType != 0 && dialType != 2) {

			if (dialType == 1) {

				// A dial not aligned with the real position always shows its first image.
				if (!animating) {
				   index = 0;
				}

				int code = atmImages[index];

				if (code == 110 && state == 0) {
					code = 111;
				}

				SpriteSheet slice = getGlyph(code);

				slice.setTransform(atmTransforms[index]);
				slice.drawFrameAnchored(g, posX, posY, 3);

			}

			// Types other than 0 and 2 never draw the needle or ticks.
			return;

		}

		// posicion de la aguja en 24 pasos.
		int seg = index * 24 / (frameCount * phaseCount);

		if (!animating) {
		   seg = 0;
		}

		// Ticks are drawn at getLength() evenly spaced steps out of 24. Between states they shift
		// with the frame. With defaults (6 positions, 2 frames per state), i = 0..5 gives 0, 4,
		// ... 20, and an odd frame adds 2, so the highest index is 22.
		for (int i = 0; i < getLength(); i++) {

			int tile = i * 24 / getLength()
					+ (frameCount - frame) % (frameCount / stateCount) * 24 / (frameCount * phaseCount);

			SpriteSheet ticks = getGlyph(tickImages[tile]);

			ticks.setTransform(tickTransforms[tile]);

			ticks.drawFrame(g, posX + tickX[tile], posY + tickY[tile]);

		}

		// The hand glyph is taken at a fixed offset from the tick glyph of the same step, so both
		// glyph ranges must keep the same order.
		SpriteSheet hands = getGlyph(tickImages[seg] - 138 + 145);

		hands.setTransform(tickTransforms[seg]);

		hands.drawFrame(g, posX + handX[seg], posY + handY[seg]);

		if (dialType == 2) {
			drawDialHands(g, seg);
		}

	}

	/**
	 * Dibuja las manecillas del dial.
	 * @param g grafica donde se pinta.
	 * @param minutes posicion de la aguja en 24 pasos.
	 */
	private void drawDialHands(Graphics g, int minutes) {

		// determina si la manecilla esta en la mitad de arriba.
		boolean profile = true;

		// profile is true for steps 1 to 12. It flips the sign of every offset and changes the
		// anchor to 40.
		if (minutes == 0 || minutes > 12) {
		   profile = false;
		}

		// Maps the 24-step position onto 12 hands. For example, step 5 gives 7, step 18 gives 6,
		// and steps 0 and 12 both give 0.
		int hours = (24 - minutes) % 12;

        int plusY = 20;

 		int sign = 1;

		if (profile) {

  		   sign = -1;

           plusY = 40;

		}

		switch (hours) {

			case 0 : {

			    SpriteSheet hand0 = getGlyph(117);

				hand0.setTransform(1);
				hand0.drawFrameAnchored(g, posX, posY, 10);

	    	    hand0.setTransform(0);
				hand0.drawFrameAnchored(g, posX, posY, 6);

				SpriteSheet image1 = getGlyph(124);

				int transform = 0;

				int anchor = 17;

				if (profile) {
				   transform = 2;
				   anchor = 33;
				}

				image1.setTransform(transform);
				image1.drawFrameAnchored(g, posX, posY + (-44 * sign), anchor);

				break;
			}

			case 1 : {

			    SpriteSheet hand1 = getGlyph(118);

				hand1.setTransform(3);
				hand1.drawFrameAnchored(g, posX, posY, 10);

	    	    hand1.setTransform(0);
				hand1.drawFrameAnchored(g, posX, posY, 6);

				SpriteSheet image1 = getGlyph(125);

				int transform = 0;

				if (profile) {
				   transform = 3;
				}

				image1.setTransform(transform);
				image1.drawFrameAnchored(g, posX + (-9 * sign), posY + (-46 * sign), plusY);

			    break;
			}

			case 2 : {

			    SpriteSheet hand2 = getGlyph(119);

				hand2.setTransform(3);
				hand2.drawFrameAnchored(g, posX, posY, 10);

	    	    hand2.setTransform(0);
				hand2.drawFrameAnchored(g, posX, posY, 6);

				SpriteSheet image1 = getGlyph(126);

				int transform = 0;

				if (profile) {
				   transform = 3;
				}

				image1.setTransform(transform);
				image1.drawFrameAnchored(g, posX + 0, posY + (-45 * sign), plusY);

			    break;
			}

			case 3 : {

			    SpriteSheet hand3 = getGlyph(120);

				hand3.setTransform(3);
				hand3.drawFrameAnchored(g, posX, posY, 10);

	    	    hand3.setTransform(0);
				hand3.drawFrameAnchored(g, posX, posY, 6);

				SpriteSheet image1 = getGlyph(127);

				int transform = 0;

				if (profile) {
				   transform = 3;
				}

				image1.setTransform(transform);
				image1.drawFrameAnchored(g, posX + (9 * sign), posY + (-41 * sign), plusY);

			    break;
			}

			case 4 : {

			    SpriteSheet hand4 = getGlyph(121);

				hand4.setTransform(3);
				hand4.drawFrameAnchored(g, posX, posY, 10);

	    	    hand4.setTransform(0);
				hand4.drawFrameAnchored(g, posX, posY, 6);

				SpriteSheet image1 = getGlyph(128);

				int transform = 0;

				if (profile) {
				   transform = 3;
				}

				image1.setTransform(transform);
				image1.drawFrameAnchored(g, posX + (17 * sign), posY + (-36 * sign), plusY);

			    break;
			}

			case 5 : {

			    SpriteSheet hand5 = getGlyph(122);

				hand5.setTransform(3);
				hand5.drawFrameAnchored(g, posX, posY, 10);

	    	    hand5.setTransform(0);
				hand5.drawFrameAnchored(g, posX, posY, 6);

				SpriteSheet image1 = getGlyph(129);

				int transform = 0;

				if (profile) {
				   transform = 3;
				}

				image1.setTransform(transform);
				image1.drawFrameAnchored(g, posX + (23 * sign), posY + (-28 * sign), plusY);

			    break;
			}

			case 6 : {

			    SpriteSheet hand6 = getGlyph(123);

				hand6.setTransform(1);
				hand6.drawFrameAnchored(g, posX, posY, 10);

	    	    hand6.setTransform(0);
				hand6.drawFrameAnchored(g, posX, posY, 6);

				SpriteSheet image1 = getGlyph(130);

				int transform = 0;

				int anchor = 6;

				if (profile) {
				   transform = 1;
				   anchor = 10;
				}

				image1.setTransform(transform);
				image1.drawFrameAnchored(g, posX + (32 * sign), posY, anchor);

			    break;
			}

			case 7 : {

			    // Hands 7 to 11 reuse the glyphs of hands 5 to 1 with other transforms.
			    SpriteSheet hand7 = getGlyph(122);

				hand7.setTransform(1);
				hand7.drawFrameAnchored(g, posX, posY, 10);

	    	    hand7.setTransform(2);
				hand7.drawFrameAnchored(g, posX, posY, 6);

				SpriteSheet image1 = getGlyph(129);

				int transform = 2;

				if (profile) {
				   transform = 1;
				}

				image1.setTransform(transform);
				image1.drawFrameAnchored(g, posX + (23 * sign), posY + (-9 * sign), plusY);

			    break;
			}

			case 8 : {

			    SpriteSheet hand8 = getGlyph(121);

				hand8.setTransform(1);
				hand8.drawFrameAnchored(g, posX, posY, 10);

	    	    hand8.setTransform(2);
				hand8.drawFrameAnchored(g, posX, posY, 6);

				SpriteSheet image1 = getGlyph(128);

				int transform = 2;

				if (profile) {
				   transform = 1;
				}

				image1.setTransform(transform);
				image1.drawFrameAnchored(g, posX + (17 * sign), posY + (1 * sign), plusY);

			    break;
			}

			case 9 : {

			    SpriteSheet hand9 = getGlyph(120);

				hand9.setTransform(1);
				hand9.drawFrameAnchored(g, posX, posY, 10);

	    	    hand9.setTransform(2);
				hand9.drawFrameAnchored(g, posX, posY, 6);

				SpriteSheet image1 = getGlyph(127);

				int transform = 2;

				if (profile) {
				   transform = 1;
				}

				image1.setTransform(transform);
				image1.drawFrameAnchored(g, posX + (9 * sign), posY + (11 * sign), plusY);

			    break;
			}

			case 10 : {

			    SpriteSheet handA = getGlyph(119);

				handA.setTransform(1);
				handA.drawFrameAnchored(g, posX, posY, 10);

	    	    handA.setTransform(2);
				handA.drawFrameAnchored(g, posX, posY, 6);

				SpriteSheet image1 = getGlyph(126);

				int transform = 2;

				if (profile) {
				   transform = 1;
				}

				image1.setTransform(transform);
				image1.drawFrameAnchored(g, posX + 0, posY + (19 * sign), plusY);

			    break;
			}

			case 11 : {

			    SpriteSheet handB = getGlyph(118);

				handB.setTransform(1);
				handB.drawFrameAnchored(g, posX, posY, 10);

	    	    handB.setTransform(2);
				handB.drawFrameAnchored(g, posX, posY, 6);

				SpriteSheet image1 = getGlyph(125);

				int transform = 2;

				if (profile) {
				   transform = 1;
				}

				image1.setTransform(transform);
				image1.drawFrameAnchored(g, posX + (-9 * sign), posY + (26 * sign), plusY);

			    break;
			}

			default : break;

		}

	}

	/**
	 * Reinicia todos los aspectos del reel.
	 */
	public final void resetSprites() {

		for (int i = 0; i < sprites.length; i++) {
			sprites[i].reset();
		}

	}

	/**
	 * Determina si el aspecto es visible en el tablero actual.
	 * @param sprite objeto a validar
	 * @return estado de visibilidad de aspecto.
	 */
	public final boolean isSpriteVisible(Sprite sprite) {

		int slice = 0;

		// gameType 0 uses the board cell, gameType 2 always uses column 0, and other types use the
		// difficulty. The result + 1 must stay within the 4 columns, so for example a board cell
		// of -1 selects column 0.
		if (game.gameType == 0) {
		   slice = boardTiles[game.world][game.level];
     	   slice++;

		} else if (game.gameType != 2) {
		   slice = game.difficultyIndex();
     	   slice++;

		}

		return visibility[sprite.index][slice];

	}

	/**
	 * Escoge al azar un aspecto libre y visible de la columna indicada.
	 * @param slice columna del aspecto.
	 * @return aspecto escogido.
	 */
	public final Sprite pickSprite(int slice) {

		int index;

		// Keeps drawing until a match turns up, so at least one matching sprite must exist.
		do {

			index = GameScreen.randomInt(sprites.length);

        }
        while (
          sprites[index].junction != null ||
          sprites[index].kind == -2 || sprites[index].blocked ||
	       !isSpriteVisible(sprites[index]) ||
		   sprites[index].position != slice);

		return sprites[index];

	}

	/**
	 * Escoge al azar un aspecto visible de la columna y fila indicadas.
	 * @param slice columna del aspecto.
	 * @param tile fila del aspecto.
	 * @return el aspecto, o null si ya tiene casilla.
	 */
	private Sprite pickMatchingSprite(int slice, int tile) {

		int index;

		do {

			index = GameScreen.randomInt(sprites.length);

        }
        while (
          sprites[index].kind == -2 ||
		  sprites[index].kind != tile ||
		  !isSpriteVisible(sprites[index]) ||
		  sprites[index].position != slice);

		// A match that already holds a junction gives null. It is not drawn again.
		if (sprites[index].junction != null) {
			return null;
		}

		return sprites[index];

	}

	/**
	 * Devuelve un aspecto por su indice.
	 * @param id indice del aspecto.
	 * @return el aspecto.
	 */
	public final Sprite getSprite(int id) {
		return sprites[id];
	}

	/**
	 * Escoge al azar un aspecto libre, visible y movible.
	 * @return aspecto escogido.
	 */
	public final Sprite pickRandomSprite() {

		int index;

		do {

			index = GameScreen.randomInt(sprites.length);

        }
        while (sprites[index].junction != null ||
          sprites[index].kind == -2 || !isSpriteVisible(sprites[index])
		  || !sprites[index].isMovable());

		return sprites[index];

	}

	/**
	 * Cuenta los aspectos visibles que posee el reel.
	 * @return numero de aspectos visibles.
	 */
	public final int countSprites() {

		int points = 0;

		for (int i = 0; i < sprites.length; i++) {

			if ( sprites[i].kind != -2 && isSpriteVisible(sprites[i]) ) {

				points++;

			}

		}

		return points;

	}

	/**
	 * Busca un aspecto visible que no este en una casilla de tipo 100 o 101.
	 * @return el aspecto o null si no hay ninguno.
	 */
	public final Sprite findFreeSprite() {

		for (int i = 0; i < sprites.length; i++) {

			if ( (sprites[i].junction == null ||
			 sprites[i].junction.kind != 100 &&
			  sprites[i].junction.kind != 101) &&
				 sprites[i].kind != -2 &&
			    isSpriteVisible( sprites[i] ) ) {

				return sprites[i];

			}

		}

		return null;

	}

	/**
	 * Guarda el estado actual y aplica uno nuevo.
	 * @param next estado siguiente (cuadro, fase y estado).
	 */
	private void updateReel(int[] next) {

		this.savedFrame = this.frame;
		this.savedPhase = this.phase;
		this.savedStateIndex = this.stateIndex;
		this.savedDirection = this.direction;

		// The direction comes from the sign of pending, and the previous one is saved for
		// restoreReel.
		if (pending > 0) {
		   this.direction  = 1;
		} else {
		   this.direction = 2;
		}

		this.frame   = next[0];
		this.phase = next[1];
		this.stateIndex    = next[2];

	}

	/**
	 * Restaura el estado guardado por updateReel.
	 */
	private void restoreReel() {

		this.frame  = this.savedFrame;
		this.phase = this.savedPhase;
		this.stateIndex    = this.savedStateIndex;
        this.direction     = this.savedDirection;

	}

	/**
	 * Actualiza las casillas segun la posicion a la que llegaria el reel
	 * con los movimientos pendientes.
	 */
	private void sync() {

		// Types 6 and 8 never preview.
		if (type == 6 || type == 8) {
		   return;
		}

		// Java's remainder keeps the sign, so a negative pending previews a backward position. For
		// example, -7 with length 6 gives -1.
		int position = pending % getLength();

		// The reel is moved to the previewed position only while the game recalculates, and it is
		// put back by restoreReel below. Every updateReel here must be paired with a restore.
		updateReel( next(position * getCount()) );

		if (partnerReel != null && isMaster) {

		    // The partner previews with its own length and frames per state, but with this reel's
		    // pending.
		    partnerReel.updateReel(partnerReel.next(
			  pending % partnerReel.getLength() * partnerReel.getCount()));

		}

 		if (type == 7) {

			if (pending != 0 && position != 0 && stateIndex != 0) {

				for (int i = 0; i < game.pieces.length; i++) {

					int codes = game.pieces[i].sprite.position;
					int tile = game.pieces[i].sprite.kind;

					// Wraps only once, so the sprite position must be below phaseCount.
					int index = codes + phase;

					if ( index >= phaseCount ) {
					   index -= phaseCount;
					}

					if (index == 2) {

						// A kind-4 sprite from the same column is searched for. When one is free,
						// the piece keeps its spin flag, and continue skips the reset below.
						if (direction == 2 && tile == 1 || direction == 1 && tile == 2) {

						   game.pieces[i].target = pickMatchingSprite(
						     game.pieces[i].sprite.position, 4);

						   if (game.pieces[i].target != null) {
							  game.pieces[i].spinFlag = true;
							  continue;
						   }

						}

						game.pieces[i].spinFlag = false;

					}

				}

            }
            else {

				for (int i = 0; i < game.pieces.length; i++) {
					game.pieces[i].spinFlag = false;
				}

			}

		} else {

            game.tryPlace(false, true);

            for (int i = 0; i < game.pieces.length; i++) {

                    Junction junction = game.pieces[i];

 		            if (junction.spinFlag && (junction.target != null)) {

					   // Slot 2 becomes -1 and slot 3 becomes 1 on the target. The moving piece's
					   // own sprite goes to slot 0.
					   if (junction.target.slot == 2) {
						   junction.target.slot = -1;
					   }
					   else if (junction.target.slot == 3) {
						   junction.target.slot = 1;
					   }

					   if (junction.sprite != null) {
					       junction.sprite.slot = 0;
					   }

				}

			}

		}

		// The restore must come after the game reads the previewed position. Otherwise the preview
		// would become the real position.
		restoreReel();

		if (partnerReel != null && isMaster) {
			partnerReel.restoreReel();
		}

	}

	/**
	 * Calcula el estado del reel tras recorrer una serie de cuadros.
	 * @param movements cuadros a recorrer (negativo hacia atras).
	 * @return cuadro, fase y estado resultantes.
	 */
	private int[] next(int movements) {

		int newState[] = new int[3];

		// These locals shadow the fields, so the prediction never changes the reel.
		int frame = this.frame;
		int phase  = this.phase;
		int stateIndex = this.stateIndex;

		for (int i = 0; i < Math.abs(movements); i++) {

		    if (movements > 0) {

 		   	   frame++;

		       if (frame >= frameCount) {

			      frame = 0;
		          phase++;

				  if (phase >= phaseCount) {
			          phase = 0;
				   }

			    }

		       if (frame % getCount() == 0) {

			      stateIndex++;

			      if (stateIndex >= stateCount) {
			         stateIndex = 0;
			      }

		       }

		    }
			else if (movements < 0) {

		       if (--frame < 0) {

			      frame = frameCount - 1;

				  if (--phase < 0) {
		      	      phase = phaseCount - 1;
			       }

			    }

		       // Short-circuit: stateIndex is decremented only when the frame landed on is a
		       // multiple of frames per state.
		       if (frame % getCount() == 0 && --stateIndex < 0) {
	      	      stateIndex = stateCount - 1;
		       }

		   	}

		  }

		  newState[0] = frame;
		  newState[1] = phase;
		  newState[2] = stateIndex;

		  return newState;

	}

    /**
	 * Determina el cuadro al que se llegara en el siguiente paso.
	 * @param validate indica si se considera el ultimo cuadro de la transicion.
	 * @return indice del cuadro.
	 */
	public final int incrementX(boolean validate) {

        // The prediction only applies when one frame is left in the transition. Otherwise the
        // current value is returned.
        if (Math.abs(hits) == 1 && validate) {

		   int codes = frame;

		   // si se retrocede.
		   if (direction == 2) {

		      if (--codes < 0) {
                  codes = frameCount - 1;
			   }

		   // si se avanza.
		   } else if (direction == 1) {

			  codes++;

		      if (codes >= frameCount) {
			     codes = 0;
		      }

		   }

		   return codes;

		}

		return frame;

	}

	/**
	 * Determina la fase a la que se llegara en el siguiente paso.
     * @param validate indica si se considera el ultimo cuadro de la transicion.
	 * @return indice de la fase.
	 */
	public final int incrementY(boolean validate) {

        if (Math.abs(hits) == 1 && validate) {

		   int codes = frame;
		   int index = phase;

		   // si se retrocede.
		   if (direction == 2) {

		      // Short-circuit: the phase goes back only when the frame wraps below zero.
		      if (--codes < 0 && --index < 0) {
                  index = phaseCount - 1;
			   }

		   // si se avanza.
	       } else if (direction == 1) {

              codes++;

		      if (codes >= frameCount) {

                  index++;

                  if (index >= phaseCount) {
                     index = 0;
				  }

			  }

		   }

		   return index;

		}

		return phase;

	}

	/**
	 * Determina el estado al que se llegara en el siguiente paso.
	 * @return indice del estado.
	 */
	private int nextFrame() {

       // Unlike incrementX and incrementY, this has no validate flag, so it predicts whenever one
       // frame remains.
       if (Math.abs(hits) == 1) {

		   int codes = frame;
		   int counter = stateIndex;

		   // si se retrocede.
		   if (direction == 2) {

		      if (--codes < 0) {
                 codes = frameCount - 1;
			  }

              if (codes % (frameCount / stateCount) == 0 && --counter < 0) {
	              counter = stateCount - 1;
			  }

			// si se avanza.
			} else if (direction == 1) {

               codes++;

		       if (codes >= frameCount) {
    			    codes = 0;
			   }

               if (codes % getCount() == 0) {

				   counter++;

				   if (counter >= stateCount ) {
    			        counter = 0;
				   }

				}

		   }

           return counter;

		}

		return stateIndex;

	}

	/**
	 * Devuelve los aspectos enlazados libres de un aspecto.
	 * @param id indice del aspecto.
	 * @return aspectos enlazados de tipo 0.
	 */
	public final Sprite[] getFreeNeighbors(int id) {

		int length = links[id].length;
		// Room for twice the links, the same buffer size used by getNeighbors.
		Sprite[] found = new Sprite[length * 2];
		int count = 0;

		for (int i = 0; i < length; i++) {

			if (isSpriteVisible(sprites[links[id][i]]) && linkKinds[id][i] == 0
					&& sprites[links[id][i]].kind != -2) {
				found[count] = sprites[links[id][i]];
				count++;
			}

		}

		Sprite[] result = new Sprite[count];
		System.arraycopy(found, 0, result, 0, count);
		return result;

	}

	/**
	 * Devuelve los aspectos enlazados visibles de un aspecto, incluidos los
	 * del reel pareja.
	 * @param id indice del aspecto.
	 * @return aspectos enlazados.
	 */
	public final Sprite[] getNeighbors(int id) {

		int length = links[id].length;
		Sprite[] found = new Sprite[length * 2];
		int count = 0;

		for (int i = 0; i < length; i++) {

			if (isSpriteVisible(sprites[links[id][i]])) {

				if (sprites[links[id][i]].kind != -2) {

					found[count] = sprites[links[id][i]];
					count++;

				} else {

					// A kind -2 link stands for a cell shared with the partner reel. It is
					// replaced by the partner's sprites at the predicted cell, which is next state
					// + row * stateCount. For example, with 3 phases and 2 states, position 2 and
					// next phase 2 give row 1, and next state 1 gives cell 3.
					int row = sprites[id].position + incrementY(true);

					if (row >= phaseCount) {
						row -= phaseCount;
					}

					int position = nextFrame() + row * stateCount;

					// partnerReel must be set whenever a sprite links to a kind -2 sprite.
					Sprite[] shared = partnerReel.getSpritesAt(position);

					if (shared != null) {
						for (int j = 0; j < shared.length; j++) {
							// The partner's sprites share the length * 2 buffer with the normal
							// links, so they must fit in it.
							found[count] = shared[j];
							count++;
						}
					}

				}

			}

		}

		Sprite[] result = new Sprite[count];
		System.arraycopy(found, 0, result, 0, count);
		return result;

	}

	/**
	 * Devuelve el tipo de enlace entre un aspecto y otro.
	 * @param id indice del aspecto.
	 * @param sprite aspecto enlazado.
	 * @return tipo de enlace (0 o 1), o -1 si no existe.
	 */
	public final int getNeighborKind(int id, Sprite sprite) {

		int kind = -1;
		int length = links[id].length;

		for (int i = 0; i < length; i++) {

			if ((linkKinds[id][i] == 0 || linkKinds[id][i] == 1) && sprites[links[id][i]] == sprite) {
				kind = linkKinds[id][i];
				break;
			}

		}

		return kind;

	}

	/**
	 * Devuelve los aspectos enlazados alcanzables en el estado siguiente.
	 * @param id indice del aspecto.
	 * @return aspectos alcanzables.
	 */
	public final Sprite[] getReachableNeighbors(int id) {

		int length = links[id].length;
		Sprite[] found = new Sprite[length * 2];
		int count = 0;

		for (int i = 0; i < length; i++) {

			// Kind 1 links count only when their required state equals the state the reel reaches
			// next.
			if (isSpriteVisible(sprites[links[id][i]]) && (linkKinds[id][i] == 0
					|| linkKinds[id][i] == 1 && linkStates[id][i] == nextFrame())) {

				if (sprites[links[id][i]].kind != -2) {

					found[count] = sprites[links[id][i]];
					count++;

				} else {

					int row = sprites[id].position + incrementY(true);

					if (row >= phaseCount) {
						row -= phaseCount;
					}

					int position = nextFrame() + row * stateCount;

					Sprite[] shared = partnerReel.getSpritesAt(position);

					if (shared != null) {
						for (int j = 0; j < shared.length; j++) {
							found[count] = shared[j];
							count++;
						}
					}

				}

			}

		}

		Sprite[] result = new Sprite[count];
		System.arraycopy(found, 0, result, 0, count);
		return result;

	}

	/**
	 * Devuelve los aspectos compartidos que quedan en la posicion indicada.
	 * @param position posicion en el reel.
	 * @return aspectos en esa posicion.
	 */
	private Sprite[] getSpritesAt(int position) {

		// At most 10 matches fit. A sprite is added once for every kind -2 link it has.
		Sprite[] found = new Sprite[10];
		int count = 0;

		for (int i = 0; i < sprites.length; i++) {

			for (int j = 0; j < links[i].length; j++) {

				Sprite sprite = sprites[links[i][j]];

				if (sprite.kind == -2) {

					int row = sprites[i].position + incrementY(true);

					if (row >= phaseCount) {
						row -= phaseCount;
					}

					if (nextFrame() + row * stateCount == position) {
						found[count] = sprites[i];
						count++;
					}

				}

			}

		}

		Sprite[] result = new Sprite[count];
		System.arraycopy(found, 0, result, 0, count);
		return result;

	}

	/**
	 * @return tiempo actual del lienzo.
	 */
	private long currentTime() {
		// Uses the screen's elapsed counter, not the wall clock.
		return game.screen.elapsedMillis;
	}

	/**
	 * @param id identificador de la imagen.
	 * @return la imagen indicada.
	 */
	private SpriteSheet getGlyph(int id) {
		return game.screen.getSpriteSheet(id);
	}

	/**
	 * Lee el estado guardado del reel.
	 * @param in flujo de entrada.
	 */
	public final void read(DataInputStream in) throws Exception {

		// The field order must match write(). Only phase is read unsigned. The rest are
		// sign-extended, which lets hits come back negative.
		stateIndex = in.readByte();
		phase = in.readByte() & 0xff;
		frame = in.readByte();
		state = in.readByte();
		// hits passes through a single byte, so only values from -128 to 127 survive a save and
		// load.
		hits = in.readByte();

		// A count above 127 reads back negative and no sprites are restored.
		byte count = in.readByte();

		for (int i = 0; i < count; i++) {

			byte spriteId = in.readByte();
			// The second and third bytes are the values write() takes from junction.kind and
			// junction.slot.
			byte junctionState = in.readByte();
			byte variant = in.readByte();

			Junction junction = game.nextPiece();
			junction.attachTo(sprites[spriteId], junctionState, variant);
			junction.state = 0;

			// The extra rank byte is read only for kind 4, the same condition under which write()
			// emits it.
			if (junction.kind == 4) {
				junction.rank = in.readByte();
			}

			// Each recognised value records the piece in the same slotPieces entry that jump()
			// inspects. Value 2 goes to entry 1, 4 to entry 2 and 8 to entry 3.
			if (junctionState == 1) {
				game.slotPieces[0] = game.pieceCursor - 1;
			}

			if (junctionState == 2) {
				game.slotPieces[1] = game.pieceCursor - 1;
			}

			if (junctionState == 4) {
				game.slotPieces[2] = game.pieceCursor - 1;
			}

			if (junctionState == 8) {
				game.slotPieces[3] = game.pieceCursor - 1;
			}

			sprites[spriteId].attach(junction);

		}

	}

	/**
	 * Guarda el estado del reel.
	 * @param out flujo de salida.
	 */
	public final void write(DataOutputStream out) throws Exception {

		out.writeByte(stateIndex);
		out.writeByte(phase);
		out.writeByte(frame);
		out.writeByte(state);
		out.writeByte(hits);

		// The counting loop and the writing loop use the same filter, so the count written always
		// equals the number of entries that follow it.
		int count = 0;

		for (int i = 0; i < sprites.length; i++) {
			// Junctions in state 2 and those of kind 100 or 101 are never saved.
			if (sprites[i].junction != null && sprites[i].junction.state != 2
					&& sprites[i].junction.kind != 100 && sprites[i].junction.kind != 101) {
				count++;
			}
		}

		out.writeByte(count);

		for (int i = 0; i < sprites.length; i++) {

			if (sprites[i].junction != null && sprites[i].junction.state != 2
					&& sprites[i].junction.kind != 100 && sprites[i].junction.kind != 101) {

				out.writeByte(i);

				Junction junction = sprites[i].junction;

				out.writeByte(junction.kind);
				out.writeByte(junction.slot);

				if (junction.kind == 4) {
					out.writeByte(junction.rank);
				}

			}

		}

	}

	/**
	 * Libera los datos cargados del reel.
	 */
	public final void clear() {

		// After this, paint and the sprite queries need load() to run again.
		tileIds  = null;
		tileData = null;

		if (sprites != null) {

		   for (int i = 0; i < sprites.length; i++) {
			   sprites[i] = null;
		   }

		}

		sprites = null;
		links   = null;
		linkKinds      = null;
		linkStates      = null;
		visibility = null;

	}

	/**
	 * Carga los datos del reel.
	 * @param inputStream flujo con los datos.
	 */
	public final void load(InputStream inputStream) {

		try {

		   DataInputStream in = new DataInputStream(inputStream);

		   phaseCount = in.readByte();

		   stateCount = in.readByte();

		   frameCount = in.readByte();

		   indexCount = in.readByte();

		   String message = "Phase " + phaseCount +  " state " + stateCount +
			   " Frames " + frameCount +  " Index " + indexCount;

		   tileIds = new int[frameCount][indexCount][phaseCount];
		   tileData = new int[frameCount][indexCount][phaseCount];

		   for (int i = 0; i < frameCount; i++) {

			   int quantity = in.readByte();

			   // el primer cuadro crea los aspectos.
			   if (i == 0) {

				   sprites = new Sprite [quantity];

				   for (int j = 0; j < quantity; j++) {
					  sprites[j] = new Sprite(this, j);
				   }

				   links   			= new int[quantity][];
				   linkKinds        = new int[quantity][];
				   linkStates           = new int[quantity][];
				   visibility = new boolean[quantity][4];

			   }

			   for (int j = 0; j < quantity; j++) {

				   int piece = in.readByte();

				   int next = in.readByte();

				   // 4 bits altos para la fila y 4 bajos para la columna.
				   int codes = in.readByte();

				   // The code byte is signed, so >> 4 sign-extends. For example, byte 0xE1 (-31)
				   // gives codeX -2 and codeY 1, and any byte from 0xF0 up gives codeX -1. Those
				   // two values mark sprites that own no tile here, and -2 is what the neighbor
				   // lookups treat as a cell shared with the partner reel.
				   int codeX = codes >> 4;
				   int codeY = codes & 0xF;

				   if (codeX != -1 && codeX != -2) {

					  // Tile arrays are indexed [frame][codeX][codeY], so codeX must stay below
					  // indexCount and codeY below phaseCount.
					  tileIds [i][codeX][codeY] = piece;

					  tileData[i][codeX][codeY] = next;

				   }

				   // Only the first frame's records define the sprites, and only those records
				   // carry the blocked flag and the four visibility flags. Records of later frames
				   // hold just the three bytes.
				   if (i == 0) {

					  sprites[j].kind = codeX;
					  sprites[j].position = codeY;
					  sprites[j].junction = null;

					  sprites[j].slot = -1;

					  sprites[j].blocked = in.readBoolean();

					  for (int k = 0; k < 4; k++) {

						  visibility[j][k] = in.readBoolean();

					  }

				   }

		       }

		   }

		   // enlaces entre aspectos.
           for (int k = 0; k < this.links.length; k++) {

			   int cantidad = in.readByte();

               this.links[k] = new int[cantidad];
               this.linkKinds[k]    = new int[cantidad];
               this.linkStates[k]    = new int[cantidad];

               for (int m = 0; m < cantidad; m++) {

			        this.links[k][m] = in.readByte();

				    // 4 bits altos para el tipo y 4 bajos para el estado.
				    byte ch = in.readByte();

				    // The high nibble is the link kind and the low nibble is the state it
				    // requires. For example, 0x11 gives kind 1 and state 1. A byte of 0x80 or more
				    // gives a negative kind.
				    this.linkKinds[k][m]  = ch >> 4;

				    this.linkStates[k][m]  = ch & 0xF;

			   }

		   }

		   System.gc();

		}
        catch (IOException e) {

		   // A read error stops loading here, and the reel keeps whatever arrays were filled up to
		   // that point.
		   return;

		}

	}


}
