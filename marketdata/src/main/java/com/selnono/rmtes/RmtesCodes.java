package com.selnono.rmtes;

import java.nio.ByteBuffer;

/**
 * Byte constants for RMTES escape, shift and designation sequences, plus the character set specs
 * built from them. The class cannot be instantiated and all members are static.
 */
public class RmtesCodes {

    /** these are the designation codes, used in combination with the ESC (0x1B)
    *	to indicate that a particular character set will be used. Note that the
    *	designation codes indicate the character set, but not which bank it will
    *   be placed into; this is indicated by the LS and SS codes. 
    */		
    public final static byte G0 ='(',
    		G1=')',
    		G2='*',
    		G3='+';
    		
    public static byte ESC = 0x1b;
    /**
     * LS0 and LS1 are the single control bytes SI and SO. The R forms and LS2/LS3 are two bytes
     * starting with ESC. SS2 and SS3 are single bytes above 0x7F, so they need the cast to fit a
     * signed byte.
     */
    public final static byte
    	LS0[] = {0x0f}, //SI Shift In
    	LS1[] = {0x0e}, //SO Shift Out,
    	LS1R[] = {ESC, 0x7e},
    	LS2[] = {ESC, 0x6e},
    	LS2R[] = {ESC, 0x7d},
    	LS3[] = {ESC, 0x6f},
    	LS3R[] = {ESC, 0x7c},
    	SS2 = (byte)0x8e,
    	SS3 = (byte)0x8f;
    	
    /**
     * CSI has a two-byte ESC form here and a one-byte form, CSIAlt.
     */
    public final static byte[] CSI = {ESC, 0x5b};
    public final static byte CSIAlt = (byte)0x9b;
    /**
     * These values are decimal; as ASCII they are '`', 'b', 'v', 'w' and 'x'.
     */
    public final static byte RHPATerm = 96, RREPTerm = 98, ROR1Term = 118, ROR2Term = 119,
    				  RPUTerm = 120;
    
    /** this set of charsets indicate single character that will be used to the 
      * next graphical character in the specified bank
      */			
    public final static byte[]
    		EscCNS11643Set1G0 = {ESC, '$', G0, 'G'},
    		EscCNS11643Set1G1 = {ESC, '$', G1, 'G'},
    		EscCNS11643Set1G2 = {ESC, '$', G2, 'G'},
    		EscCNS11643Set1G2a = {ESC, '$', G2, '5'},
    		EscCNS11643Set1G3 = {ESC, '$', G3, 'G'},

//CJK character sets
//CNS 11643 Set 2
    		EscCNS11643Set2G0 = {ESC, '$', G0, 'H'},
    		EscCNS11643Set2G1 = {ESC, '$', G1, 'H'},
    		EscCNS11643Set2G2 = {ESC, '$', G2, 'H'},
    		EscCNS11643Set2G3 = {ESC, '$', G3, 'H'},
    		EscCNS11643Set2G3a = {ESC, '$', G3, '6'},
    				    
//JIS Group C
    		EscJaKanji = {ESC, '&', '@', ESC, '$'},
    		EscJaKanjiG0 = {ESC, '&', '@', ESC, '$', 'B'},
    		EscJaKanjiG1 = {ESC, '&', '@', ESC, '$', G1, 'B'},
    		EscJaKanjiG2 = {ESC, '&', '@', ESC, '$', G2, 'B'},
    		EscJaKanjiG3 = {ESC, '&', '@', ESC, '$', G3, 'B'},
    		EscJaKanjiG3a = {ESC, '&', '@', ESC, '$', G3, '4'},
    		EscJaKatakana1 = {ESC, G0, 'I'}, //set 0
    		EscJaKatakanaG0 = {ESC, G0, 'I'},
    		EscJaKatakanaG1 = {ESC, G1, 'I'},
    		EscJaKatakanaG2 = {ESC, G2, '2'},
    		EscJaLatinG0 = {ESC, G0, 'J'},
    		EscJaLatinG1 = {ESC, G1, 'J'},
    		EscJaLatinG3 = {ESC, G3, '3'},
//END JIS Group C
//Raw char-by-char CS id's, for use in RM DATA			
    		EscRBCFS1 = {ESC, '!', '@'},
    		EscRBCFS2 = {ESC, '"', '0'},
    		EscRBCS1G0 = {ESC, G0, 'B'},
    		EscRBCS1G1 = {ESC, G1, 'B'},
    		EscRBCS2G1 = {ESC, G1, '1'};

//CS id's for use in RM DATA
	public final static byte[] RDRCSU = {ESC, '%', '1'},
			RDUTF8 = {ESC, '%', '0'},
			StandardUTF8 = {ESC, '%', 'G'};

//	Other RM ESC sequences
    public final static byte[] OERDRCSU={16, 91, '%', '1'}; //DLE [
    		
//    General structural chars, control codes, etc.
    public final static byte RSSD = 14;
    /**
     * This has the same byte value as LS0[0], and RSSD (14) likewise matches LS1[0].
     */
    public final static byte RLSD = 15; //LS0, SI
    
    /**
     * Specs given a map name load their table in the constructor, so every table is read during
     * class initialization, the first time RmtesCodes is used.
     */
    public final static CharsetSpec
//CJK character sets
//CNS 11643 Set 1
	CNS11643Set1 = new CharsetSpec("CNS11643-Set1", 2, EscCNS11643Set1G0,
		"CNS11643", 1, GraphicSpace.GRAPHIC_94),
//CNS 11643 Set 2
	CNS11643Set2 = new CharsetSpec("CNS11693-Set2", 2, EscCNS11643Set2G0,
		"CNS11643", 2, GraphicSpace.GRAPHIC_94),

//End CJK character sets
		
//Other Charset types
	UTF8 = new CharsetSpec("UTF8", 0, RDUTF8, GraphicSpace.NA),
	RBCS1 = new CharsetSpec("RBCS1", 1, EscRBCS1G0, "RBCS", 0, GraphicSpace.GRAPHIC_94),
	RBCS2 = new CharsetSpec("RBCS2", 1, EscRBCS2G1, "RBCS", 0, GraphicSpace.GRAPHIC_94),
	RCSU = new CharsetSpec("RCSU", 0, RDRCSU, GraphicSpace.NA),

//JIS Group C
	JaKanjiCS = new CharsetSpec("JISX0208-Kanji", 2, EscJaKanji, "JIS0208", 0, GraphicSpace.GRAPHIC_94),
			
	JaKatakanaCS = new CharsetSpec("JISX0201-Katakana", 1, EscJaKatakanaG0, "JIS0201", 0, GraphicSpace.GRAPHIC_94),
	JaLatinCS = new CharsetSpec("JISX0201-Latin", 1, EscJaLatinG0, "JIS0201", 0, GraphicSpace.GRAPHIC_94);
	//END JIS Group C
	public static boolean UseEUC_TW = false, DebugDecode = false, DebugMapDecode = false;
    	
    /**
     * Describes one character set. _size is 0 for UTF8 and RCSU and 1 or 2 otherwise. _escseq is
     * the passed array itself, not a copy, so changing it changes the shared constant.
     */
    public static class CharsetSpec {
    	public String _name;
    	public int _size;
    	public byte[] _escseq;
    	/**
    	 * Stays null when built by the four-argument constructor.
    	 */
    	public short[] _map = null;
    	public GraphicSpace _graphicSpace;
    	
    	CharsetSpec(String name, int size, byte[] escseq, GraphicSpace graphicSpace){
    		_name = name;
    		_size = size;
    		_escseq = escseq;
    		_graphicSpace = graphicSpace;
    	}
    	CharsetSpec(String name, int size, byte[] escseq, String mapName, int mapIndex, GraphicSpace graphicSpace) {
    		_name = name;
    		_size = size;
    		_escseq = escseq;
    		_map = new ConversionTableLoader().loadMapFromBinRes(mapName, mapIndex);
    		_graphicSpace = graphicSpace;
    	}
    }
    
    enum GraphicSpace {NA, GRAPHIC_94, GRAPHIC_96}
    
    private RmtesCodes() {};

    /**
     * True for a byte that can begin a shift or escape: ESC, SO, SI, SS2 or SS3. The ESC-led LS
     * forms are covered by ESC.
     */
    public static boolean isEscSeq(byte b) {
		return (b == ESC || 
				 b == LS1[0] ||
				 b == LS0[0] ||
				 b == SS2 ||
				 b == SS3);
    }

    /**
     * Removes the given ESC-sequence bytes from the front of the bb, if they
     * are present there. This is called before handing off the char-data bytes
     * to some other char decoder.
     */
	public static void stripPrefix(ByteBuffer bb, byte[] prefix) {
		// Saved so a partial match can be undone.
		int startPos = bb.position();
		// With too few bytes, nothing is read and bb is unchanged.
		if (bb.remaining() < prefix.length) return;
		
		// On a full match bb is left just past the prefix; on the first mismatch it is rewound. An
		// empty prefix consumes nothing.
		for (int i=0; i<prefix.length; i++) {
			if (prefix[i] != bb.get()) {
				bb.position(startPos);
				return;
			}
		}
	}
	
}
