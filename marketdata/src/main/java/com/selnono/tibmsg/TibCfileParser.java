package com.selnono.tibmsg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/*
 * Tibrv message configuration file parser.
 *
 * Token types: 0 word, 1 end of entry (',' or ';'), 2 '{', 3 '}',
 * 4 end of file.
 */
class TibCfileParser
{
    TibCfile cfile;
    String pathVar;
    int searchType;
    TibCfileReporter reporter;
    FileInfo curFile;
    /**
     * Holds files suspended by includes, innermost last. curFile is the file being read and is not
     * on this stack.
     */
    Vector fileStack;
    StringBuffer wordBuff;

/*
 * Reports tibcfile errors and information messages when no reporter is given.
 */
    static TibCfileReporter defaultReporter = null;
    
    TibException Error(int code, String info)
    {
	return new TibException(TibMsg.ErrorMsg(code), code, info);
    }

/*
 * Parser constructor.
 */
    public TibCfileParser(TibCfile cfileC, String pathvar,
			  int searchType, TibCfileReporter reporterC)
    {
	// Null arguments fall back to a new empty TibCfile and the "cfile_path" search variable.
	this.cfile = cfileC == null ? new TibCfile() : cfileC;
	this.pathVar = pathvar == null ? "cfile_path" : pathvar;
	this.searchType = searchType;
	this.reporter = reporterC;
	curFile = null;
	fileStack = new Vector(28);
	wordBuff = new StringBuffer(4000);
	if (this.reporter == null)
	{
	    // One default reporter is created on first need and shared by all parsers that were given
	    // none.
	    if (defaultReporter == null)
		defaultReporter = new TibCfileReporter();
	    this.reporter = defaultReporter;
	}
    }

/*
 * Push a new file onto top of file stack in order to read it.
 * Return true if file opened, or false if not found.
 */
    boolean PushFile(String fileName, int groupDepth,
		     String curFileName, int curFileLine)
     throws TibException
    {
	BufferedReader bin;
	String fullName;
	fullName = TibCfilePath.path_do(fileName, pathVar, cfile.getCfileEnv(), searchType, false);
	// A file that cannot be found is reported and returns false. A file found but not openable
	// throws code 7 instead.
	if (fullName == null)
	{
	    String errString = "Can't find readable '" + fileName + "' in \""
		+ pathVar + "\" directories.";
	    reporter.Error(0, errString,
			   curFileName != null ? curFileName : fileName, curFileLine);
	    return false;
	}
	try
	{
	    bin = new BufferedReader(new FileReader(fullName));
	}
	catch (Exception e)
	{
	    throw Error(7, "Can not create file reader for: "+fullName);
	}
	// The current file is saved before it is replaced, so PopFile can resume it at its own line
	// and state.
	if (curFile != null)
	    fileStack.addElement(curFile);
	curFile = new FileInfo(bin, fileName, fullName, groupDepth);
	reporter.Info(0, fileName, fullName);
	return true;
    }

/*
 * Close current file and restore parent state.
 */
    void PopFile()
     throws TibException
    {
	// Closes the file, then makes the top of the stack current. curFile stays null once the stack
	// is empty, which ReadFile takes as the end of parsing.
	if (curFile != null)
	{
	    reporter.Info(1, curFile.fileName, curFile.fileFullName);
	    try
	    {
		curFile.fp.close();
	    }
	    catch (IOException e)
	    {
		throw Error(7, "Can not close current file reader.");
	    }
	    curFile = null;
	}
	if (fileStack.size() > 0)
	    curFile = (FileInfo)fileStack.remove(fileStack.size() - 1);
    }

/*
 * Assign parser token value.
 */
    void SetToken(LexToken token, int tokenTypeC, String wordC)
    {
	token.lexType = tokenTypeC;
	token.text = wordC;
	// Requires an open current file.
	token.fileName = curFile.fileName;
	token.fileLine = curFile.fileLine; 
    }

/*
 * Main parser routine. Parse file or a single message.
 * If single-message parse mode, return when current entry parsed.
 * Return true if ran to end-of-file, or end of single message.
 * Return false if file not found.
 */
    public boolean ReadFile(String fileName, boolean singleEntry)
     throws TibException
    {
	// Only indexes 0 to 2 are used, because a third word in one entry is an error.
	int maxTokens = 10;
	int tokenCount = 0;
	// groupDepth restarts at 0 on each call. If a file is still open from an earlier single-entry
	// return, reading resumes in it and fileName is not used.
	int groupDepth = 0;
	int missingBraces;
	String wordStr;
	String value;
	LexToken[] token = new LexToken[maxTokens];
	LexToken token1;
	TibCfileToken cfileC = this.cfile;

/*
 * Push initial file onto file stack.
 */
	if (curFile == null &&
	    !PushFile(fileName, groupDepth, null, 0))
	    return false;

/*
 * Parse all tokens in file and add to cfile structure.
 */

	while (true)
	{
	    // A fresh token is made on each pass, since earlier words of the entry are still held in
	    // the array.
	    token[tokenCount] = new LexToken();
	    try
	    {
	    GetLexToken(token[tokenCount]);
	    }
	    catch (IOException e)
	    {
		throw Error(7, "Can not read the character from file.");
	    }
	    switch (token[tokenCount].lexType)
	    {
	    case 0:
/*
 * Word. Keep up to two words for the current entry.
 */
		if (tokenCount < 2)
		{
		    tokenCount++;
		    continue;
		}
		// A third word without a separator drops all words held for this entry.
		reporter.Error(1, "Missing semi-colon",
			       token[tokenCount].fileName, token[tokenCount].fileLine);
		tokenCount = 0;
		continue;

	    case 1:
/*
 * End of entry. Add to config database as "String" or "Name String".
 */
		if (tokenCount > 0)
		    token1 = token[--tokenCount];
		else
		    token1 = null;  
		// An empty entry, as in ";;", is skipped.
		if (token1 == null)
		    continue;
		wordStr = null;
		// The last word is the value and the word before it, if any, is the name. For
		// "CFILE_INCLUDE a.cfg;" the name is CFILE_INCLUDE and a.cfg is opened.
		value = token1.text;
		if (tokenCount > 0)
		{ /* Name given before the string */
		    token1 = token[--tokenCount];
		    wordStr = token1.text;
		}
		// Inside a CFILE_INCLUDES block every entry names a file to open. The flag belongs to the
		// current file, so it takes effect again when the included file is popped.
		if (curFile.savingIncludes ||
		    (wordStr != null && wordStr.compareTo("CFILE_INCLUDE") == 0))
		{ /* Saving or reading include info */
		    PushFile(value, groupDepth,
			     token1.fileName, token1.fileLine);
		    continue;
		}
		cfileC.AddChildNoCopy(wordStr, value,
				      token1.fileName, token1.fileLine);
		// In single-entry mode the call returns after one complete top-level entry.
		if (singleEntry && groupDepth == 0)
		    return true;
		continue;

	    case 2:
/*
 * Begin group. Prepend field or message name to subsequent entry names.
 */
		wordStr = null;
		value = null;
		// With no name, the brace token itself supplies the file and line.
		token1 = token[tokenCount];
		if (tokenCount > 0)
		{ /* Group name given */
		    token1 = token[--tokenCount];
		    wordStr = token1.text;
		    if (tokenCount > 0)
		    { /* Two names given */
			// For "A B {" the name is A and the value is B, the same order as in entries.
			value = wordStr;
			token1 = token[--tokenCount];
			wordStr = token1.text;
		    }
		} /* Now token1 is the first token of the entry */
		if (wordStr != null &&
		    wordStr.compareTo("CFILE_INCLUDES") == 0)
		{ /* "CFILE_INCLUDES" { */
		    // This brace does not raise groupDepth, and its matching } only clears the flag.
		    curFile.savingIncludes = true;
		    continue;
		}
		else if (wordStr == null && cfileC == this.cfile &&
			 (groupDepth == 0 ||
			  (groupDepth == 1 && fileStack.size() > 0)))
		{ /* Unnamed outer braces */
		    // These unnamed braces only count depth and add no node, so closing them must leave
		    // cfileC at the root.
		    groupDepth++;
		    continue;
		}
		groupDepth++;
		cfileC = cfileC.AddChildNoCopy(wordStr, value,
					       token1.fileName, token1.fileLine);
		continue;

	    case 3:
/*
 * End group.
 */
		if (tokenCount > 0)
		{
		    reporter.Error(1, "Missing semi-colon",
				   token[tokenCount].fileName, token[tokenCount].fileLine);
		    tokenCount = 0;
		    continue;
		}
		if (curFile.savingIncludes)
		{ /* "}" */
		    curFile.savingIncludes = false;
		    continue;
		}
		// An extra } is reported and ignored, so groupDepth never goes below 0.
		if (groupDepth <= 0)
		{
		    reporter.Error(2, "Extra close brace",
				   token[tokenCount].fileName,
				   token[tokenCount].fileLine);
		    continue;
		}
		groupDepth--;
		if (cfileC != this.cfile)
		    cfileC = cfileC.GetParent();
		if (singleEntry && groupDepth == 0)
		    return true;
		continue;

	    case 4:
/*
 * Report missing braces.
 */
		token1 = token[tokenCount];
		if (tokenCount > 0)
		{
		    reporter.Error(1, "Missing semi-colon",
				   token[tokenCount].fileName,
				   token[tokenCount].fileLine);
		    tokenCount = 0;
		}
		if (groupDepth > curFile.groupDepth)
		{
		    // Only braces opened in this file count: opened at depth 1 and now at depth 3 reports
		    // 2 missing, against the previous line. Depth and cfileC then unwind to the inclusion
		    // level so the parent file continues at its own nesting.
		    missingBraces = groupDepth - curFile.groupDepth;
		    reporter.Error(3, "Missing "+missingBraces+" close brace"+
				   (missingBraces==1 ? "" : "s"),
				   token1.fileName,
				   token1.fileLine-1);
		    while (groupDepth > curFile.groupDepth)
		    {
			groupDepth--;
			if (cfileC != this.cfile)
			    cfileC = cfileC.GetParent();
		    }
		}
		PopFile();
		
/*
 * Return to parent file if there is one.
 */
		if (curFile == null)
		    return true;
		continue;
	    }
	}
    }

/*
 * This private method reads and returns token from open file.
 * States: 0 between tokens, 1 plain word, 2 quoted word.
 */
    void GetLexToken(LexToken token)
     throws IOException
    {
	int ch;
	int k, n;
	int state = 0;
	int startLine = 0;
	FileInfo f = curFile;
	
	wordBuff.setLength(0);
	while (true)
	{
	    ch = f.GetChar();
	    if (state != 0)
	    {
		switch (ch)
		{
		case -1/*EOF*/:
		    if (state == 2)
			reporter.Error(4, "Unclosed quote", f.fileName, startLine);
		    // EOF is pushed back so the word in progress is returned now and the next call returns
		    // the end-of-file token.
		    f.UngetChar(ch);
		    state = 0;
		    break;
		    
		case '\\'/*Escape*/:
		    switch (ch = f.GetChar())
		    {
		    case -1/*EOF*/:
			f.UngetChar(ch);
			break;

/*
 * Process \ddd escaped octal value.
 */
		    case '0'/*octal digit*/:
		    // An octal escape takes the first digit and up to two more and keeps the low 8 bits,
		    // so \101 gives 65.
		    case '1': case '2': case '3': case '4':
		    case '5': case '6': case '7':
			n = ch - '0';

			for (k = 1; k <= 2; ++k)
			{
			    ch = f.GetChar();
			    if (ch < '0' || ch > '7')
			    {
				f.UngetChar(ch);
				break;
			    }
			    n = (n << 3) + (ch - '0');
			}
			wordBuff.append((char)(n & 255));
			break;
  
/*
 * Ignore new-line after \.
 */
		    case '\r': /* Skip end-of-line marker */
			// A \r is taken to be followed by \n, which is skipped, and the case falls through to
			// count the line.
			f.GetChar();
		    case '\n':
			++f.fileLine;
			for (ch = f.GetChar(); ch == ' ' || ch == '\t'; ch = f.GetChar())
			    ; /* Skip indentation of the continued line */
			f.UngetChar(ch);
			break;

/*
 * Convert other \char literals.
 */
		    case 'n':
			wordBuff.append('\n');
			break;

		    case 't':
			wordBuff.append('\t');
			break;
		    
		    default:
			wordBuff.append((char)ch);
			break;
		    }
		    continue;

		case '\r': /* Skip end-of-line marker */
		    continue;

		// A quote closes a quoted word. Inside a plain word it ends the word and is pushed back to
		// open the next one, so ab"cd" gives two words. A bare "" gives an empty word.
		case '"':
		    if (state == 1)
			f.UngetChar(ch); /* Quote starts the next word */
		    state = 0;
		    break;

		case '}':
		case '{':
		case ',':
		case ';':
		case ' ':
		case '\n':
		case '\t':
		    // Inside quotes, separators and spaces are kept literally, and a newline still
		    // advances the line count.
		    if (state == 2)
		    {
			wordBuff.append((char)ch);
			if (ch == '\n')
			    ++f.fileLine;
			continue;
		    }
		    // The delimiter is pushed back so the next call returns it as its own token.
		    f.UngetChar(ch);
		    state = 0;
		    break;

		default:
		    wordBuff.append((char)ch);
		    continue;
		}
/* Return word token after done gathering string */
		if (state == 0)
		{
		    SetToken(token, 0, wordBuff.toString());
		    return;
		}
		continue;
	    }
/* End of case: if (state != 0) */
	    switch (ch)
	    {
	    case '}':
		SetToken(token, 3, null);
		return;

	    case '{':
		SetToken(token, 2, null);
		return;

	    case ',':
	    case ';':
		SetToken(token, 1, null);
		return;

	    case ' ':
	    case '\t':
		continue;

	    case '"':
		state = 2;
		startLine = f.fileLine;
		continue;

/*
 * Ignore # comments.
 */
	    case '#':
		// # starts a comment only between tokens; inside a word it is kept as text.
		for (ch = f.GetChar(); ch != '\n' && ch != -1; ch = f.GetChar())
		    ;
		if (ch == -1)
		    f.UngetChar(ch);
		else
		    ++f.fileLine;
		continue;
		
	    case '\n':
		++f.fileLine;
		continue;

	    case '\r': /* Skip end-of-line marker */
		continue;

	    case -1/*EOF*/:
		SetToken(token, 4, null);
		return;

	    default:
		state = 1;
		startLine = f.fileLine;
		// The first character is pushed back and read again in state 1, so it also goes through
		// escape handling.
		f.UngetChar(ch);
		continue;
	    }
	}
    }

    class LexToken
    {
	public String text;
	public int lexType;
	public String fileName;
	public int fileLine;
    }

    class FileInfo
    {
	public BufferedReader fp;
	public String fileName;
	public String fileFullName;
	public int fileLine;
	public int groupDepth;
	/**
	 * Holds up to 4 pushed-back characters, which GetChar returns last-in first-out before reading
	 * the file.
	 */
	public int[] backChar;
	public int backSize;
	public boolean savingIncludes;

	FileInfo(BufferedReader fp, String fileName,
		 String fileFullName, int groupDepth)
	{
	    this.fp = fp;
	    this.fileName = fileName;
	    this.fileFullName = fileFullName;
	    this.groupDepth = groupDepth;
	    // Line numbers start at 1.
	    this.fileLine = 1;
	    this.backChar = new int[4];
	    this.backSize = 0;
	    this.savingIncludes = false;
	}

	TibException Error(int code, String info)
	{
	    return new TibException(TibMsg.ErrorMsg(code), code, info);
	}

	public int GetChar()
	 throws IOException
	{
	    return backSize > 0 ?
		backChar[--backSize] : fp.read();
	}

	public void UngetChar(int ch)
	{
	    backChar[backSize++] = ch;
	}
    }
}
