import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//PNG画像などを扱うクラス

//====================================================================================================
//****************************************************************************************************
//ファイル	: SpriteSheet - スプライトシート
//
//コンストラクタ
//SpriteSheet(InputStream is, int length)
//SpriteSheet(InputStream is, int length, int frameCount, byte[] frameTable, boolean lazyFrames)
//SpriteSheet(InputStream is, int length, int frameCount, byte[] frameTable, int[] framesToLoad)
//
//描画メソッド			anchor には Graphics のアンカーが使用できる
//drawFrame()							フレームを描画
//drawFrameAnchored()					フレームをアンカー指定で描画
//drawClipped()							フレームをクリッピングして描画
//drawClippedAnchored()					フレームをアンカー指定でクリッピングして描画
//drawTiled()							フレームをタイル状に敷き詰めて描画
//drawTiledRegion()						指定した範囲内にフレームをタイル状に敷き詰めて描画
//setFrame()							フレームの設定
//setTransform()						反転の設定
//
//static readFrameTable()					テーブルを読み込む
//****************************************************************************************************
public final class SpriteSheet
{
	public static final byte[] PNG_SIGNATURE = {-119,80,78,71,13,10,26,10};
	private static long crcTable[] = new long[256];
	static
	{
		//CRC 計算テーブルの初期化
		initCrcTable();
	}
	
	//オリジナル画像のデータ
	public byte[] imageData;
	//フレーム幅
	public int frameWidth;
	//フレーム高さ
	public int frameHeight;
	//フレーム数
	public int frameCount;
	//パレット開始位置
	public int paletteOffset;
	//パレットのカラー数
	public int paletteSize;
	//フレームテーブルのデータ
	public byte[] frameTable;
	//IDAT チャンク開始位置
	public int idatOffset;
	//フレームごとに生成された Image オブジェクトの配列
	public Image[][] frames;
	//遅延フレーム生成フラグ
	public boolean lazyFrames;
	//現在のフレーム
	public Image currentFrame;
	//現在設定されている反転フラグ
	public int transform;
	//現在設定されているフレーム番号
	public int frameIndex;

	//----------------------------------------------
	//デフォルト
	public SpriteSheet(){}
	//----------------------------------------------
	//スプライトシートを生成する
	//is		: 入力ストリーム
	//byteSize	: ImageData のサイズ
	//----------------------------------------------
	public SpriteSheet(InputStream is, int byteSize)
		throws Exception
	{
		this(is, byteSize, 0, null, false);
	}
	//----------------------------------------------
	//スプライトシートを生成する
	//is		: 入力ストリーム
	//byteSize	: ImageData のサイズ
	//frameCount	: フレーム数
	//frameTable	: フレームテーブルのデータ
	//lazyFrames	: 遅延フレーム生成フラグ
	//----------------------------------------------
	public SpriteSheet(InputStream is, int byteSize, int frameCount, byte[] frameTable, boolean lazyFrames)
		throws Exception
	{
		//画像のデータを読み取る
		load(is, byteSize, frameCount, frameTable);
		// Lazy mode keeps imageData and frameTable and builds one Image per setFrame; otherwise
		// every frame is built now and the source data dropped, so setFrame can only pick from
		// frames.
		this.lazyFrames = lazyFrames;
		if (lazyFrames)
		{
			//遅延フレーム生成

			//フレーム 0 の Image オブジェクトを生成
			currentFrame = Image.createImage(imageData, 0, imageData.length);
			System.gc();
		}
		else
		{
			//通常のフレーム生成
			transform = 0;
			frameIndex = 0;
			//transform ごとのフレームイメージ配列
			frames = new Image[4][];
			// Only slot 0 of frames is filled; flips are applied when drawing through drawRegion,
			// not stored.
			for (int i = 0; i < 4; i++)
			{
				if (0 == i)
				{
					frames[0] = new Image[this.frameCount];
					transform = 0;

					//各フレームの Image オブジェクトを生成
					for (int j = 0; j < this.frameCount; j++)
					{
						//対象フレームに書き換えを行う
						remapFrame(frameIndex, j);
						// frameIndex records which frame's colors the palette holds, so each remap
						// goes from the previous frame to the next; frame 0 is the palette as
						// stored, since remapping 0 to 0 does nothing.
						frameIndex = j;

						//表示用の画像をセット
						frames[0][j] = Image.createImage(imageData, 0, imageData.length);
					}
				}
				else
				{
					frames[i] = null;
				}
			}
			
			imageData = null;
			this.frameTable = null;

			//ガベコレ
			System.gc();
			currentFrame = frames[0][0];
		}
		transform = 0;
		frameIndex = 0;
	}
	//----------------------------------------------
	//スプライトシートを読み込む
	//必要なフレームのみ Image オブジェクトを生成する
	//is			: 入力ストリーム
	//byteSize		: スプライトシートの容量
	//frameCount	: スプライトシートの枚数
	//frameTable	: フレームテーブル
	//framesToLoad	: 読み込むフレーム番号の配列
	//----------------------------------------------
	public SpriteSheet(InputStream is, int byteSize, int frameCount, byte[] frameTable, int[] framesToLoad)
		throws Exception
	{
		//画像のデータを読み取る
		load(is, byteSize, frameCount, frameTable);

		transform = 0;
		frameIndex = 0;

		frames = new Image[4][];
		for (int i = 0; i < 4; i++)
		{
			if (0 == i)
			{
				frames[0] = new Image[this.frameCount];
				transform = 0;

				for (int j = 0; j < this.frameCount; j++)
				{
					// Frames not listed in framesToLoad stay null, so only listed indices may be
					// passed to setFrame; currentFrame starts at the lowest listed one.
					for (int k = 0; k < framesToLoad.length; k++)
					{
						if (framesToLoad[k] == j)
						{
							//対象フレームに書き換えを行う
							remapFrame(frameIndex, j);
							frameIndex = j;

							//フレームイメージをセット
							frames[0][j] = Image.createImage(imageData, 0, imageData.length);
							
							if (currentFrame == null)
							{
								currentFrame = frames[0][j];
							}
							break;
						}
					}
				}
			}
			else
			{
				frames[i] = null;
			}
		}
		
		imageData = null;
		this.frameTable = null;

		//ガベコレ
		System.gc();
		lazyFrames = false;
		transform = 0;
		frameIndex = 0;
	}
	//----------------------------------------------
	//反転フラグから drawRegion のトランスフォーム値を得る
	private int getTransformCode()
	{
		// The codes are the MIDP Sprite transforms: 2 TRANS_MIRROR, 1 TRANS_MIRROR_ROT180 for a
		// vertical flip, 3 TRANS_ROT180 for both. Any other flag draws unflipped.
		int code = 0;

		//フラグからトランスフォームを決定
		if (transform == 0){
			//反転なし(default)
			code = 0;
		}
		else if (transform == 1)
		{
			//左右反転
			code = 2;
		}
		else if (transform == 2)
		{
			//上下反転
			code = 1;
		}
		else if (transform == 3)
		{
			//上下左右反転
			code = 3;
		}

		return code;
	}
	//----------------------------------------------
	//フレームを描画
	//g : グラフィックス
	//x : 描画位置 X
	//y : 描画位置 Y
	//----------------------------------------------
	public final void drawFrame(Graphics g, int x, int y)
	{
		g.drawRegion(currentFrame, 0, 0, frameWidth, frameHeight, getTransformCode(), x, y, 0);
	}
	//----------------------------------------------
	//フレームをアンカー指定で描画
	//g : グラフィックス
	//x : 描画位置 X
	//y : 描画位置 Y
	//anchor : アンカー
	//----------------------------------------------
	public final void drawFrameAnchored(Graphics g, int x, int y, int anchor)
	{
		// RIGHT wins over HCENTER and BOTTOM over VCENTER; centring halves by shift, so a 15-pixel
		// width moves 7.
		if ((anchor & Graphics.RIGHT) != 0)x -= frameWidth;
		else if ((anchor & Graphics.HCENTER) != 0)x -= frameWidth >> 1;

		if ((anchor & Graphics.BOTTOM) != 0)y -= frameHeight;
		else if ((anchor & Graphics.VCENTER) != 0)y -= frameHeight >> 1;

		g.drawRegion(currentFrame, 0, 0, frameWidth, frameHeight, getTransformCode(), x, y, 0);
	}
	//----------------------------------------------
	//フレームをタイル状に敷き詰めて描画
	//g : グラフィックス
	//x : 描画位置 X
	//y : 描画位置 Y
	//w : 幅
	//h : 高さ
	//----------------------------------------------
	public final void drawTiled(Graphics g, int x, int y, int w, int h)
    {
		//右端
        int xMax = x + w;
		//下端
        int yMax = y + h;
		//クリップの変更前の保存
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
		//クリッピング
		g.clipRect(x, y, w, h);
        // The tests use the clip saved before clipRect, skipping tiles outside it. frameWidth and
        // frameHeight must be positive or the loops never advance.
        for (int m = y; m < yMax; m += frameHeight)
        {
            if (m > clipY + clipHeight)break;
            if (m + frameHeight >= clipY)
            {
                for (int k = x; k < xMax; k += frameWidth)
                {
                    if (k > clipX + clipWidth)break;
                    if (k + frameWidth >= clipX)
                    	g.drawRegion(currentFrame, 0, 0, frameWidth, frameHeight, getTransformCode(), k, m, 0);
                }
            }
        }
		//クリッピングを元に戻す
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
	//----------------------------------------------
	//フレームをクリッピングして描画
	//g : グラフィックス
	//XDest : 描画位置 X
	//YDest : 描画位置 Y
	//XSrc : ソース X
	//YSrc : ソース Y
	//w : 幅
	//h : 高さ
	//----------------------------------------------
	public final void drawClipped(Graphics g, int XDest, int YDest, int XSrc, int YSrc, int w, int h){
		drawClippedAnchored(g, XDest, YDest, XSrc, YSrc, w, h, 0);
	}
	//----------------------------------------------
	//フレームをアンカー指定でクリッピングして描画
	//g : グラフィックス
	//XDest : 描画位置 X
	//YDest : 描画位置 Y
	//XSrc : ソース X
	//YSrc : ソース Y
	//w : 幅
	//h : 高さ
	//anchor : アンカー
	//----------------------------------------------
	public final void drawClippedAnchored(Graphics g, int XDest, int YDest, int XSrc, int YSrc, int w, int h, int anchor)
	{
		if (anchor != 0)
		{
			if ((anchor & Graphics.RIGHT) != 0)XDest -= w;
			else if ((anchor & Graphics.HCENTER) != 0)XDest -= w >> 1;

			if ((anchor & Graphics.BOTTOM) != 0)YDest -= h;
			else if ((anchor & Graphics.VCENTER) != 0)YDest -= h >> 1;
		}
		
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        g.clipRect(XDest, YDest, w, h);
        // The whole frame is offset so source point XSrc, YSrc lands at the destination, and the
        // clip shows only w by h of it. Example: XSrc 16, XDest 100 draws the frame at 84.
        g.drawRegion(currentFrame, 0, 0, frameWidth, frameHeight, getTransformCode(), XDest - XSrc, YDest - YSrc, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	//----------------------------------------------
	//指定した範囲内にフレームをタイル状に敷き詰めて描画
	//g : グラフィックス
	//XDest : 描画位置 X
	//YDest : 描画位置 Y
	//wDest : 幅
	//hDest : 高さ
	//XSrc : ソース X
	//YSrc : ソース Y
	//wPattern : パターン幅
	//hPattern : パターン高さ
	//----------------------------------------------
	public final void drawTiledRegion(Graphics g, int XDest, int YDest, int wDest, int hDest, int XSrc, int YSrc, int wPattern, int hPattern)
	{
        int xMax = XDest + wDest;
        int yMax = YDest + hDest;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(XDest, YDest, wDest, hDest);
        for (int m = YDest; m < yMax; m += hPattern){
            if (m > clipY + clipHeight)break;
            if (m + hPattern >= clipY){
                for (int k = XDest; k < xMax; k += wPattern){
                    if (k > clipX + clipWidth)break;
                    if (k + wPattern >= clipX)
                    	g.drawRegion(currentFrame, XSrc, YSrc, wPattern, hPattern, getTransformCode(), k, m, 0);
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	//----------------------------------------------
	//反転を設定
	//t : 反転フラグ(0: なし, 1: 左右, 2: 上下, 3: 上下左右)
	//----------------------------------------------
	public final void setTransform(int t)
	{
		//フラグが同じ場合
		if (t == transform)return;
		transform = t;
	}

	//----------------------------------------------
	//フレームを設定
	//idx: フレーム番号
	//----------------------------------------------
	public final void setFrame(int idx)
	{
		//処理を抜ける
		if (idx == frameIndex && currentFrame != null)return;

		//遅延フレーム生成
		if (lazyFrames && frameTable != null)
		{
			//現在の Image を解放
			currentFrame = null;
			// Dropping the old Image before building the new one lets it be collected first, so
			// one frame image is held at a time.
			System.gc();

			//対象フレームに書き換えを行う
			remapFrame(frameIndex, idx);
			currentFrame = Image.createImage(imageData, 0, imageData.length);
		}
		else
		{
			currentFrame = frames[0][idx];	
		}
		//フレーム番号をセット
		frameIndex = idx;
	}

	//----------------------------------------------
	//フレームテーブルを読み取り
	//is : 入力ストリーム
	//戻り値: フレーム数を含むテーブルデータ
	//----------------------------------------------
	public static byte[] readFrameTable(InputStream is)
		throws Exception
	{
		//フレーム数と 1 フレームあたりの色数の読み取り
		int framesX = is.read();
		int framesY = is.read();
		// Example: 4 frames of 8 colors give 4*8*3+2 = 98 bytes, the two counts kept at the front.
		byte[] table = new byte[framesX * framesY * 3 + 2];
		table[0] = (byte)framesX;
		table[1] = (byte)framesY;
		//テーブルの読み取り
		new java.io.DataInputStream(is).readFully(table, 2, table.length - 2);
		return table;
	}

	//----------------------------------------------
	//対象フレームの色置き換えを行う
	//fromFrameIndex	: もとのフレーム
	//toFrameIndex		: 書き換え先のフレーム
	//----------------------------------------------
	private void remapFrame(int fromFrameIndex, int toFrameIndex)
	{
		//指定したフレームが同じ場合
		if(fromFrameIndex == toFrameIndex)return;

		//データが読み込まれていない場合
		if(imageData == null || frameTable == null)return;
		
		// The table holds the frame count, the colors per frame, then per frame that many RGB
		// triples. The palette must hold fromFrame's colors: an entry matching fromFrame's slot s
		// takes the target frame's slot s. Example: 8 colors, frame 1 to 3: frameOffset 2+1*8*3 =
		// 26, deltaFrame (3-1)*8*3 = 48. Entries matching no slot stay as they are; the first
		// match wins.
		int colorsPerFrame = frameTable[1] & 0xFF;	//フレーム色数
		int i=paletteOffset;						//パレットの参照用
		int frameOffset = 2+fromFrameIndex * colorsPerFrame * 3;	//元フレームのオフセット(2: ヘッダ分)
		int deltaFrame = (toFrameIndex - fromFrameIndex)* colorsPerFrame * 3; //変換先のフレームとの差分値

		//各色について
		for(int n=0; n<paletteSize; n++)
		{
			//赤緑青を保持
			byte r = imageData[i], g = imageData[i+1], b = imageData[i+2];
			//dataは参照用
			int data = frameOffset;
			
			//元フレームの各色をループ
			for(int colors=colorsPerFrame; colors>0; colors--)
			{
				//マッチした場合
				if(frameTable[data]==r && frameTable[data+1]==g && frameTable[data+2]==b)
				{
					//赤緑青を書き換え
					imageData[i]   = frameTable[data+deltaFrame];
					imageData[i+1] = frameTable[data+deltaFrame+1];
					imageData[i+2] = frameTable[data+deltaFrame+2];
					//抜ける
					break;
				}
				data+=3;
			}
			i+=3;
		}

		//CRC 計算
		int crc = crc32(imageData, paletteOffset - 4, i - paletteOffset + 4);
		writeInt(imageData, crc, paletteOffset + paletteSize * 3);
	}

	//----------------------------------------------
	//スプライトデータを読み込む
	//is		: 入力ストリーム
	//length	: 容量
	//frameCount: フレーム数
	//frameTable: テーブルのデータ
	//----------------------------------------------
	private void load(InputStream is, int length, int frameCount, byte[] frameTable)
		throws Exception
	{
		//データ領域の確保
		imageData = new byte[length];
		new java.io.DataInputStream(is).readFully(imageData);

		//IHDR を取得する
		frameWidth = readInt(imageData, 16);
		// IHDR is the first chunk, so after the 8-byte signature and its 4-byte length and type,
		// width is at byte 16 and height at 20.
		frameHeight = readInt(imageData, 20);

		//PLTE を取得する
		paletteOffset = -1;
		idatOffset = -1;

		//チャンクを走査
		for (int i = 8; i < length; )
		{
			// Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC; the offsets
			// kept point at the data. The scan ends at the first chunk after both PLTE and IDAT
			// are found.
			int size = readInt(imageData, i);
			i += 4;
			int id = readInt(imageData, i);
			i += 4;

			//"PLTE"
			if (paletteOffset == -1 && id == 0x504C5445)
			{
				// Three bytes per entry: a 48-byte PLTE gives 16 colors.
				paletteSize = size/3;
				paletteOffset = i;
			}
			//"IDAT"
			else if(idatOffset == -1 && id == 0x49444154)
			{
				idatOffset = i;
			}
			else if(idatOffset != -1 && paletteOffset != -1)
			{
				//他のチャンクは必要ないので抜ける
				break;
			}
			//次のチャンクへ(データ + CRC)
			i += size + 4;
		}

		//フレームテーブル
		this.frameCount = 1;
		if (frameTable != null){
			// The first table byte is the frame count, 0 to 255; without a table there is one
			// frame.
			this.frameCount = frameTable[0] & 255;
		}
		this.frameTable = frameTable;
	}


	//----------------------------------------------
	//バイト配列から int 型を read する
	//highbyte 順
	//data	: バイト配列
	//offset: 開始位置
	//----------------------------------------------
	private static int readInt(byte[] data, int offset)
	{
		return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
	}

	//----------------------------------------------
	//int 型をバイト配列に write する
	//highbyte 順
	//value : 値
	//data  : バイト配列
	//offset: 開始位置
	//----------------------------------------------
	private static int writeInt(byte[] data, int value, int offset)
	{
		data[offset++] = (byte)((value >> 24) & 255);
		data[offset++] = (byte)((value >> 16) & 255);
		data[offset++] = (byte)((value >> 8) & 255);
		data[offset] = (byte)(value & 255);
		return 4;
	}

	//----------------------------------------------
	//指定したバイト配列の CRC を計算します。
	//data  : バイト配列
	//offset: 開始位置
	//length: 読み込む長さ
	//----------------------------------------------
	private static int crc32(byte[] data, int offset, int length)
	{
		int result = -1;
		for (int i = offset; i < offset + length; i++)
		{
			// CRC-32 as PNG uses it: start at all ones, one table lookup per byte, final
			// complement.
			result = (int)(crcTable[(result ^ data[i]) & 255] ^ result >>> 8);
		}
		return ~result;
	}

	//----------------------------------------------
	//CRC の計算用テーブルを作成する
	//----------------------------------------------
	private static void initCrcTable()
	{
		for (int n = 0; n < 256; n++)
		{
			long value = n;
			for (int k = 0; k < 8; k++)
			{
				if ((value & 1) == 1)
				{
					value = 0xEDB88320L ^ (value >> 1);
				}
				else
				{
					value = value >> 1;
				}
			}
			crcTable[n] = value;
		}
	}
}
