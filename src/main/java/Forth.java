import numeric.Cell;
import numeric.Settings;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Forth interpreter. Words are compiled into a vector that holds primitive
 * codes (negative numbers), addresses of compiled words and literals.
 */
public class Forth {
  /**
   * The stack size is fixed. A push past the end throws ArrayIndexOutOfBoundsException, and the
   * pointer left past the end is what errorMessage reports as overflow.
   */
  private Cell[] stack = new Cell[50];   // 50 element data stack
  /**
   * At run time this holds subroutine return addresses. While compiling it holds the positions of
   * open IF, ELSE, WHILE, DO and BEGIN, and both uses share one pointer.
   */
  private int[] returnStack = new int[100];  // 100 element return stack
  private LoopFrame[] loopStack = new LoopFrame[20];  // 20 nested loops max
                             // compiled code is stored in a vector
  private Vector code = new Vector(); 
  private Cell[] memory = new Cell[1000]; // Memory is at most 1000 cells
  private Hashtable primitives = new Hashtable(); // hash table with primitive words
  private Hashtable immediates = new Hashtable(); // immediate word mappings
       // source text that is being interpreted
  public  String source;
      // mode is 0 when compiling, 1 when executing
  private int mode = 1;       
      // instruction pointer walks through the code as it executes
  private int instructionPointer = 1;  
      // stack contains numbers and objects
      // a stackPointer of -1 means the stack is empty
  private int stackPointer = -1;          
      // rstack is used for subroutine returns
      // a stackPointer of -1 means an empty rstack
  private int returnStackPointer = -1;    
      // loopDepth tracks the depth of nested loops
      // a loopDepth of -1 means we are not inside a loop
  private int loopDepth = -1;           
      // A marker of where we last were
      // in the input stream
  private int parsePos = 0;
  private Settings settings = new Settings();  // global numeric settings
  /**
   * This is also the word that errorMessage reports when a lookup fails.
   */
  private String unknownWord;         // unknown word, or name of the last defined word
  /**
   * Code address of the last word defined by : or CREATE; DOES> patches this slot and IMMEDIATE
   * registers it.
   */
  private int   definitionStart;      // begin of a : definition
                                      // this flag is normally false but
                                      // is set true when an operation
                                      // failed because of unknown words
  private boolean hasUnknownWord = false;
                                      // set by QUIT
  public boolean halted = false;

  private Cell    xMin = new Cell(0);   // the first x that PLOT takes
  private Cell    xStep = new Cell(0);  // and the step to the next x

  // graphics variables and functions
  public int      plotHeight = 200;   // Global graphics size parameters
  public int      plotWidth = 100;
  /**
   * One row of plotWidth samples per PLOT, and there are ten rows, so at most ten PLOTs fit
   * between GRAPH and SHOW.
   */
  private Cell[][] graphArray;   // Graphics array
  public int[][]   plotValues;   // Final byte coded pixel values
  public int       plotCount = 0;   // Number of graphs drawn so far

  /**
   * Scratch cell used by ROT.
   */
  private Cell    Ctemp = new Cell(0);
  private Cell     maxCell;      // cells used to scale the graphs
  private Cell     minCell;
  public boolean   plotting=false; // flag that gets set by GRAPH and PLOT.

  public Forth() {
    maxCell = new Cell(0);
    minCell = new Cell(0);
    initialize();
  }

  /**
   * Runs one code. A call only pushes the return address and moves the instruction pointer, and
   * the caller's loop then fetches the following codes.
   */
  private void execute(int word) {
      // A non-negative word is the address of compiled code and is called,
      // a negative word is a primitive.
    if (word>=0) {
         returnStackPointer++;
         returnStack[returnStackPointer] = instructionPointer;
         instructionPointer = word;
         return;
      }

    // This is the case where we return from a subroutine.
    if (word==-1) {
        // -1 is RET and pops the return address. The switch below has no case for -1, so nothing
        // more happens.
        instructionPointer = returnStack[returnStackPointer];
        returnStackPointer--;
      }

    switch (word) {
// QUIT saves the current address on the return stack before the throw, and the end of interpret
// pops and resumes saved entries.
case -2:     // quit
             // need to store this because of recursion
             returnStackPointer++;
             returnStack[returnStackPointer] = instructionPointer;
             halted = true;
             throw new RuntimeException();

case -3:     // DUP
             stackPointer++;
             stack[stackPointer].set(stack[stackPointer-1]);
             break;

case -4:     // DROP
            stackPointer--;
            break;

case -5:     // LIT: push the literal that follows
             stackPointer++;
             stack[stackPointer].set((Cell) code.elementAt(instructionPointer));
             instructionPointer++;
             break;

case -6:    // . prints last object on stack
            print(stack[stackPointer].format(settings)+" ");
            stackPointer--;
            break;

case -7:    // SWAP
            stack[stackPointer-1].exchange(stack[stackPointer]);
            break;

case -8:    // ROT
            // ROT turns a b c into b c a; with 1 2 3 on the stack the result is 2 3 1, with 1 on
            // top.
            Ctemp.set(stack[stackPointer]);
            stack[stackPointer].set(stack[stackPointer-2]);
            Ctemp.exchange(stack[stackPointer-1]);
            stack[stackPointer-2].set(Ctemp);         
            break;

case -9:      // +
              stack[stackPointer-1].add(stack[stackPointer]);
              stackPointer--;
              break;
                                          
case -10:     // -
              stack[stackPointer-1].subtract(stack[stackPointer]);
              stackPointer--;
              break;

case -11:     // *
              stack[stackPointer-1].multiply(stack[stackPointer]);
              stackPointer--;
              break;

case -12:     // /
              stack[stackPointer-1].divide(stack[stackPointer]);
              stackPointer--;
              break;
                                
case -13:     // abs
              stack[stackPointer].abs();
              break;
                                
case -14:     // exp
              stack[stackPointer].exp();
              break;
                                
case -15:     // sqrt 
              stack[stackPointer].sqrt();
              break;
                                
case -16:     // sin
              stack[stackPointer].sin();
              break;
                                
case -17:     // asin
              stack[stackPointer].asin();
              break;
                                
case -18:     // cos
              stack[stackPointer].cos();
              break;
                                
case -19:     // acos
              stack[stackPointer].acos();
              break;
                                
case -20:     // tan
              stack[stackPointer].tan();
              break;
                                
case -21:     // atan
              stack[stackPointer].atan();
              break;
                                
case -22:     // pi           
              stackPointer++;
              stack[stackPointer].set(Cell.PI);
              break;
                                
case -23:     // @
              // @ and ! address the code vector, not memory, and the element there must be a Cell
              // or the cast throws.
              stack[stackPointer].set((Cell)code.elementAt(stack[stackPointer].intValue()));
              break;
                                
case -24:     // !
              ((Cell)code.elementAt(stack[stackPointer].intValue())).set(stack[stackPointer-1]);
              stackPointer-=2;
              break;
                                
case -25:     // DO
              // DO takes the start from the top and the limit from below it, as in "10 0 do".
              // returnAddress is the (LOOP) test that follows the -25.
              loopDepth++;
              loopStack[loopDepth].index.set(stack[stackPointer]);
              loopStack[loopDepth].limit.set(stack[stackPointer-1]);
              loopStack[loopDepth].returnAddress = instructionPointer;
              loopStack[loopDepth].step.set(Cell.ONE);
              loopStack[loopDepth].setup();
              stackPointer-=2;
              break;
                                
case -26:    // LOOP
             // After stepping, control jumps back to (LOOP), which decides whether the body runs
             // again.
             loopStack[loopDepth].step();
             instructionPointer = loopStack[loopDepth].returnAddress;
             break;
                                
case -27:    // i
             stackPointer++;
             stack[stackPointer].set(loopStack[loopDepth].index);
             break;
                                
case -28:    // j
             stackPointer++;
             // j and k read outer frames, so they need two or three nested loops, or the index
             // goes below zero and throws.
             stack[stackPointer].set(loopStack[loopDepth-1].index);
             break;
                                
case -29:    // k
             stackPointer++;
             stack[stackPointer].set(loopStack[loopDepth-2].index);
             break;
                                
case -30:    // 0
             stackPointer++;
             stack[stackPointer].set(Cell.ZERO);
             break;
             
case -31:    // space
             print(" ");
             break;
             
case -32:    // cr
             print("\n");
             break;             

case -33:    // +DO: loop with an explicit step
             // +DO takes the step from the top, the start below it and the limit below that, as in
             // "10 0 2 +do".
             loopDepth++;
             loopStack[loopDepth].index.set(stack[stackPointer-1]);
             loopStack[loopDepth].limit.set(stack[stackPointer-2]);
             loopStack[loopDepth].returnAddress = instructionPointer;
             loopStack[loopDepth].step.set(stack[stackPointer]);
             loopStack[loopDepth].setup();
             stackPointer-=3;
             break;
             
case -34:    // ln
             stack[stackPointer].ln();
             break;
             
case -35:   // log10
            stack[stackPointer].log10();
            break;

case -36:   // PowEr (raise to power)
            stack[stackPointer-1].power(stack[stackPointer]);
            stackPointer--;
            break;

case -37:   // max. function
            // Keeps the greater of the two in the lower slot, then drops the top.
            if (stack[stackPointer].greaterThan(stack[stackPointer-1])) {
               stack[stackPointer-1].set(stack[stackPointer]);
            }
            stackPointer--;
            break;

case -38:   // min. function
            if (stack[stackPointer-1].greaterThan(stack[stackPointer])) {
              stack[stackPointer-1].set(stack[stackPointer]);
            }
            stackPointer--;
            break;

case -39:   // RaNDom.
            stackPointer++;
            stack[stackPointer].random();  // get random variate
            break;

case -40:   // ERFC error function
            stack[stackPointer].erfc();
            break;

case -42:   // =
            // Comparisons replace both operands with 1 for true or 0 for false; NOT, OR and AND
            // treat any nonzero value as true.
            stackPointer--;
            if (stack[stackPointer].isEqual(stack[stackPointer+1])) {
              stack[stackPointer].set(Cell.ONE);
            }
            else {
              stack[stackPointer].set(Cell.ZERO);
            }                    
            break;                                 
                                      
case -43:   // <
            stackPointer--;
            if (stack[stackPointer].lessThan(stack[stackPointer+1])) {
              stack[stackPointer].set(Cell.ONE);
            }
            else {
              stack[stackPointer].set(Cell.ZERO);
            }
            break;                                 

case -44:   // >
            stackPointer--;
            if (stack[stackPointer].greaterThan(stack[stackPointer+1])) {
              stack[stackPointer].set(Cell.ONE);
            }
            else {
              stack[stackPointer].set(Cell.ZERO);
            }
            break;                                 
                      
case -45:   // <=
            stackPointer--;
            if (stack[stackPointer].lessOrEqual(stack[stackPointer+1])) {
              stack[stackPointer].set(Cell.ONE);
            }
            else {
              stack[stackPointer].set(Cell.ZERO);
            }
            break;                                 
                                      
case -46:   // >=
            stackPointer--;
            if (stack[stackPointer].greaterOrEqual(stack[stackPointer+1])) {
              stack[stackPointer].set(Cell.ONE);
            }
            else {
              stack[stackPointer].set(Cell.ZERO);
            }                    
            break;                                 

case -47:   // Hyperbolic sin
            stack[stackPointer].sinh();
            break;

case -48:   // Hyperbolic cosine
            stack[stackPointer].cosh();
            break;

case -49:   // Hyperbolic tangent
            stack[stackPointer].tanh();
            break;

case -50:   // Hyperbolic arc sin
            stack[stackPointer].asinh();
            break;

case -51:   // Hyperbolic arc cosine
            stack[stackPointer].acosh();
            break;

case -52:   // Hyperbolic arc tangent
            stack[stackPointer].atanh();
            break;
    
case -53:   // ?BR = branch if false (jump if tos==0)                             
                             // form for compiled code: -53 address
            if (stack[stackPointer].isZero())
              instructionPointer = (Integer) code.elementAt(instructionPointer); 
            else 
              instructionPointer++; // skip one entry           
            // The flag is popped after the branch decision, and the target slot is skipped only on
            // the fall-through path.
            stackPointer--;
            break;

case -54:   // BR = branch  -- always jump to address in next
            instructionPointer = (Integer) code.elementAt(instructionPointer);
            break;

case -55:   // (LOOP)
            // (LOOP) sits before the body. When the loop is finished it jumps to the exit address
            // patched in by LOOP and drops the frame; otherwise it skips that address and the body
            // runs.
            if (loopStack[loopDepth].isFinished()) {
               instructionPointer = (Integer) code.elementAt(instructionPointer);
               loopDepth--;
            }
            else
               instructionPointer++; // skip one entry
            break;

case -66:    // OVER
              stackPointer++;
              stack[stackPointer].set(stack[stackPointer-2]);
              break;

case -67:    // GRAPH
              // GRAPH takes the first x from the top and the last x below it. With plotWidth 100,
              // "10 0 graph" gives a step of 0.1, so PLOT samples 0 to 9.9.
              xStep.set(stack[stackPointer-1]);
              xMin.set(stack[stackPointer]);
              xStep.subtract(xMin);
              xStep.divideInt(plotWidth);      // step between two plotted points
              plotCount=0;
              stackPointer-=2;
              plotting=true;
              flushGraph();              
              break;
                            
case -68:    // PLOT
             // In compiled code the slot after PLOT holds the word to plot, compiled as its
             // address; it is read here and skipped at the end.
             int ip = (Integer) code.elementAt(instructionPointer); // address of the
                                                                 // word to plot
             Cell x = new Cell();
             for(int i=0; i<plotWidth; i++) {
               x.setInt(i);
               x.multiply(xStep);
               x.add(xMin);
               stackPointer++;                                                  
               stack[stackPointer].set(x);
               // The plotted word must turn x into y in place and leave the depth unchanged,
               // because the result is read from the same slot and then dropped.
               runWord(ip);
               graphArray[plotCount][i].set(stack[stackPointer]);
               stackPointer--;               
             }
             instructionPointer++;     // point to next instruction
             plotCount++;                 // increment graph number
             plotting=true;
             break;
                                
case -69:    // SHOW
             // Any sample works as the seed, since every sample is scanned afterwards.
             maxCell.set(graphArray[0][1]);
             minCell.set(graphArray[0][1]);
             for(int i=0; i<plotWidth; i++) {
               for(int g=0;g<plotCount;g++) {  // find the extreme values
                 if (maxCell.lessThan(graphArray[g][i])) maxCell.set(graphArray[g][i]);
                 if (minCell.greaterThan(graphArray[g][i])) minCell.set(graphArray[g][i]);
               }
             }
             // maxCell now holds the range, and each sample maps to (v - min) / range *
             // plotHeight; with min -1, max 1 and height 200, a value of 0 lands at 100.
             maxCell.subtract(minCell);     // range of the values
             for(int i=0; i<plotWidth; i++) {
               for(int g=0;g<plotCount;g++) {
                 graphArray[g][i].subtract(minCell);
                 graphArray[g][i].divide(maxCell);    // normalize
                 graphArray[g][i].multiplyInt(plotHeight);     // and scale the whole graph
                 plotValues[g][i] = graphArray[g][i].intValue();
               }
             }
             showPlot();                         // and display it
             plotting=false;
             plotCount=0;
             break;

case -70:    // YSHOW (scale limits taken from the stack)
             // The top is the upper limit and the value below it the lower one, so samples outside
             // them scale outside 0..plotHeight.
             maxCell.set(stack[stackPointer]);
             minCell.set(stack[stackPointer-1]);
             stackPointer-=2;
             maxCell.subtract(minCell);
             for(int i=0; i<plotWidth; i++) {
               for(int g=0;g<plotCount;g++) {
                 graphArray[g][i].subtract(minCell);
                 graphArray[g][i].divide(maxCell);    // normalize
                 graphArray[g][i].multiplyInt(plotHeight);     // and scale the whole graph
                 plotValues[g][i] = graphArray[g][i].intValue();
               }
             }
             showPlot();                         // and display it
             plotting=false;
             plotCount=0;
             break;

case -71:    // SLEEP
             sleep(stack[stackPointer].longValue());
             stackPointer--;
             break;
                                
case -72:    // INT
             stack[stackPointer].truncate();
             break;

// The slot after -73 holds the address of the value's Cell; the store goes there and the slot is
// then skipped.
case -73:   // store into a value (runtime of TO)
            ((Cell) code.elementAt(
                (Integer) code.elementAt(instructionPointer)
                        )).set(stack[stackPointer]);
            stackPointer--;
            instructionPointer++;
            break;
                                
case -74:   // push a value (runtime of VAL)
            // A VAL word is -74 followed by its Cell. The call left ip on that Cell, which is
            // pushed, and -74 does the return itself, so no RET is compiled.
            stackPointer++;
            stack[stackPointer].set((Cell) code.elementAt(instructionPointer));
            instructionPointer = returnStack[returnStackPointer];
            returnStackPointer--;
            break;
                                
case -76:    // VAL / VALUE: define a value
             // The name is read from the source when this runs, not from compiled code, and the
             // value starts at zero.
             String symbol = readToken(' ').toLowerCase();
             definePrimitive(symbol,code.size());
             appendInt(-74);
             appendObject(new Cell(Cell.ZERO));  
             break;
                                
case -79:    // Ticks (location of compiled word)
             // In compiled code the slot after ['] holds the following word's code, which is
             // pushed as a number instead of being run, then skipped.
             stackPointer++;
             stack[stackPointer].setInt(((Integer) code.elementAt(instructionPointer)).intValue());
             instructionPointer++;
             break;
                                
case -80:    // EXEC
             // The address is popped first, so the executed word sees the stack without it.
             stackPointer--;
             runWord(stack[stackPointer+1].intValue());
             break;
                                
case -81:    // runtime of CREATE: push the address of the data following it
             // ip points just past the -81, where data appended by , or ALLOT begins. That address
             // is pushed, then control returns to the caller.
             stackPointer++;          // push value onto the stack
             stack[stackPointer].setInt(instructionPointer);
             instructionPointer = returnStack[returnStackPointer];
             returnStackPointer--;
             break;

case -82:    // move the return address to the stack (used by DOES>)
             // Used by DOES>: the return address popped here is the created word's data address,
             // because the word's first slot now calls the DOES> code.
             stackPointer++;
             stack[stackPointer].setInt(returnStack[returnStackPointer]);
             returnStackPointer--;
             break;

case -83:    // R> (move a value from return stack to the stack)

             stackPointer++;
             stack[stackPointer].setInt(returnStack[returnStackPointer]);
             returnStackPointer--;
             break;

case -84:    // >R (move a value from the stack to the return stack)
             returnStackPointer++;
             // The top is rounded in place first, so the integer saved is the rounded value.
             stack[stackPointer].round();
             returnStack[returnStackPointer] = stack[stackPointer].intValue();
             stackPointer--;
             break;

case -85:   // NOT
            if (stack[stackPointer].isEqual(Cell.ZERO)) {
                stack[stackPointer].set(Cell.ONE);
            }
            else {
                stack[stackPointer].set(Cell.ZERO);
            }
            break;

case -86:   // OR
            stackPointer--;
            if (stack[stackPointer].isEqual(Cell.ZERO) && stack[stackPointer+1].isEqual(Cell.ZERO)) {
                stack[stackPointer].set(Cell.ZERO);
            }
            else {
                stack[stackPointer].set(Cell.ONE);
            }
            break;
                                                                              
case -87:   // AND
            stackPointer--;
            if (!stack[stackPointer].isEqual(Cell.ZERO) && !stack[stackPointer+1].isEqual(Cell.ZERO)) {
                stack[stackPointer].set(Cell.ONE);
            }
            else {
                stack[stackPointer].set(Cell.ZERO);
            }
            break;
                                                                           
case -88:   // 1+
            stack[stackPointer].add(Cell.ONE);
            break;
                                                                              
case -89:   // 1-
            stack[stackPointer].subtract(Cell.ONE);
            break;
                                                                              
case -90:   // 2*
            stack[stackPointer].scaleByPowerOfTwo(1);
            break;

case -91:   // 2/
            stack[stackPointer].scaleByPowerOfTwo(-1);
            break;

case -92:   // %
            stack[stackPointer].percent();
            break;
                                                                                              
case -93:    // ." this prints the string that follows in the code
             print((String) code.elementAt(instructionPointer));
             instructionPointer ++;
             break;
                                                                     
case -94:    // RAt (get the value at the top of the return stack)

             stackPointer++;
             stack[stackPointer].setInt(returnStack[returnStackPointer]);
             break;                                                                     
                                                                  
case -95:    // STEP: push the step of the current loop
             stackPointer++;
             stack[stackPointer].set(loopStack[loopDepth].step);
             break;
                                                                  
case -96:    // push a zero return address and jump to the end of the code
             returnStackPointer++;
             returnStack[returnStackPointer]=0;
             instructionPointer=code.size();
             break;
     
case -97:    // BYE
             exitHook();
             break;

case -98:    // Set Format
             settings.digits = stack[stackPointer].intValue();
             stackPointer--;
             break;

case -99:    // DEPTH
             stackPointer++;
             // The value is the depth before the push: with three items the pointer goes from 2 to
             // 3 and 3 is pushed.
             stack[stackPointer].setInt(stackPointer);
             break;

case -100:    // CLear screen
             clearScreen();
             break;

case -101:    // CLOse graphics
             closeGraphics();
             break;

case -102:    // number of milliseconds
             {
              Date now = new Date();
              stackPointer++;
              stack[stackPointer].setLong(now.getTime());
              break;
             }
       
case -103:   // Randomize (set the random number generator seed)
             Cell.seedRandom(stack[stackPointer].longValue());
             stackPointer--;
             break;
             
case -104:    // Today
             {
                    // Place year, month, day on stack.
               stackPointer+=3;
               stack[stackPointer-2].setInt(
                    Calendar.getInstance().get(Calendar.YEAR));
               stack[stackPointer-1].setInt(
                    Calendar.getInstance().get(Calendar.MONTH)+1);
                         // January is month 1
               stack[stackPointer].setInt(
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
               break;
             }                    

case -105:    // Now
             {
                    // Place hour, minute, second on the stack
              stackPointer+=3;
              stack[stackPointer-2].setInt(
                   Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
              stack[stackPointer-1].setInt(
                   Calendar.getInstance().get(Calendar.MINUTE));
              stack[stackPointer].setInt(
                   Calendar.getInstance().get(Calendar.SECOND));
              break;
             }
case -106:    // Norm (normal number display)
             settings.notation=0;
             break;

case -107:   // Sci (scientific number display)
             settings.notation=2;
             break;

case -108:   // Eng (engineering number display)
             settings.notation=3;
             break;

case -109:   // Here (push code dictionary address on stack)
             stackPointer++;
             stack[stackPointer].setInt(code.size());
             break;

case -110:   // Allot (allocate this many extra code dictionary cells)
             // Appends zero Cells at the end of code; a count of zero or less appends nothing.
             for(int i=0; i<stack[stackPointer].intValue(); i++) {
                code.addElement(new Cell(Cell.ZERO));
             }
             stackPointer--;
             break;

case -111:   // CREATE
             // Defines the name at the current end of code with -81 as its first slot, and that
             // slot is what DOES> overwrites.
             unknownWord = readToken(' ').toLowerCase();
             definitionStart = code.size();
             definePrimitive(unknownWord,code.size());
             appendInt(-81);
             break;

case -112:  // runtime of DOES>: point the last defined word here and return
             // Turns the first slot of the last created word from -81 into a call to the code
             // after this -112, which starts with -82, then leaves the defining word.
             code.setElementAt(new Integer(instructionPointer),definitionStart);
             instructionPointer = returnStack[returnStackPointer];
             returnStackPointer--;
             break;

case -113:  // This figures on finding its arguments already on the stack
             // for example: 3.14 ,
             appendObject(new Cell(stack[stackPointer]));
             stackPointer--;
             break;

case -114:  // tick (lexicon position of first following word pushed to stack)
            stackPointer++;
            // Reads the next source word at run time and pushes its code: negative for a
            // primitive, an address for a compiled word.
            stack[stackPointer].setInt(lookupWord());
            break;

case -115:  // make the last defined word immediate
            // interpret checks the immediate dictionary before the mode, so the last word then
            // runs even while compiling.
            defineImmediate(unknownWord,definitionStart);
            break;

case -116:  // push the start of the last definition
            stackPointer++;
            stack[stackPointer].setInt(definitionStart);
            break;

case -117:  // i@ (fetch an integer from code memory)
            // The slot must hold an Integer, such as a branch target; a Cell there makes the cast
            // throw.
            stack[stackPointer].setInt(
               ((Integer) code.elementAt(stack[stackPointer].intValue())).intValue()
                               );
            break;

case -118:  // i! (store an integer into code memory)
            code.setElementAt(new Integer(
               stack[stackPointer-1].intValue()),stack[stackPointer].intValue()
                   );
            stackPointer-=2;
            break;

case -119:  // C!
            // The cast keeps only the low 16 bits, so 65601 stores the same character as 65.
            code.setElementAt(new Character((char) 
                  stack[stackPointer-1].intValue()),stack[stackPointer].intValue()
                             );
            stackPointer-=2;
            break;

case -120:  // C@
            stack[stackPointer].setInt(((Character) code.elementAt(stack[stackPointer].intValue())).charValue());
            break;

case -121:   // emit
             print(new Character((char) stack[stackPointer].intValue()).toString());
             stackPointer--;
             break;

case -129:   // line
             drawShape(stack[stackPointer-1].intValue(),stack[stackPointer].intValue(),1);
             stackPointer-=2;
             break;

case -130:   // Color
             setColor(stack[stackPointer].intValue());
             stackPointer--;
             break;
             
case -131:   // box
             drawShape(stack[stackPointer-1].intValue(),stack[stackPointer].intValue(),2);
             stackPointer-=2;
             break;

case -132:   // pixel; requires X and Y coordinates on tos
             drawPixel(stack[stackPointer-1].intValue(),stack[stackPointer].intValue());
             stackPointer-=2;
             break;

case -133:   // ?key
             stackPointer++;
             stack[stackPointer].setInt(getKey());
             break;

case -134:   // xsize
             stackPointer++;
             stack[stackPointer].setInt(plotWidth);
             break;
                          
case -135:   // ysize
             stackPointer++;
             stack[stackPointer].setInt(plotHeight);
             break;

case -500:   // dump the compiled code
             print(code.toString());
             break;

case -501:   // : start a definition
             // The name points at the current end of code, where the body will be compiled.
             mode = 0;
             unknownWord = readToken(' ').toLowerCase();
             definitionStart = code.size();
             definePrimitive(unknownWord,code.size());
             break;

case -502:   // ; end a definition
             mode = 1;
             // Every compiled word ends with RET.
             appendInt(-1);
             break;

case -503:   // ( comment
             readToken(')');
             break;

case -504:   // ."
             {
              // Outside a definition the text is printed at once; inside one it is compiled as -93
              // followed by the String.
              if (mode == 1) {
                  print(readToken('"'));
                  break;
              }
              appendInt(-93);
              String s = readToken('"');
              code.addElement(s);
             }
             break;

case -505:   // if (also while)
             // Compiles -53 with a placeholder whose position goes on the return stack for THEN,
             // ELSE or REPEAT to patch.
             beginControl(-53);
             break;

case -506:   // then
             resolveControl(0);
             break;

case -507:   // else
             // The +2 sends IF's false branch past the -54 and target appended next. With the code
             // at 20, IF jumps to 22, just after the jump.
             resolveControl(2);
             beginControl(-54);
             break;

case -508:   // [
             mode = 1;
             break;

case -509:   // ]
             mode = 0;
             break;

case -510:   // [compile]
             // Appends the next word's code even if it is immediate, so it runs when the
             // definition runs rather than now.
             appendInt(lookupWord());
             break;

case -511:   // begin
             returnStackPointer++;
             // Records where the loop body begins; UNTIL or REPEAT pops it.
             returnStack[returnStackPointer] = code.size();
             break;

case -512:   // until
             // Jumps back to BEGIN while the flag is zero, so the loop ends on a true flag.
             appendInt(-53);
             appendInt(returnStack[returnStackPointer]);
             returnStackPointer--;
             break;

case -513:   // do
             // The compiled form is -25, -55 and an exit address. LOOP appends -26 and patches the
             // exit address to follow it.
             appendInt(-25);
             beginControl(-55);
             break;

case -514:   // loop
             appendInt(-26);
             resolveControl(0);
             break;

case -515:   // to
             if (mode == 1) {
                 ((Cell) code.elementAt(lookupWord()+1)).set(stack[stackPointer]);
                 stackPointer--;
                 break;
             }
             appendInt(-73);
             appendInt(lookupWord()+1);
             break;

case -516:   // does>
             // At run time -112 repoints the created word and returns; the -82 and the code after
             // it become the created word's behaviour.
             appendInt(-112);
             appendInt(-82);
             break;

case -517:   // +do
             appendInt(-33);
             beginControl(-55);
             break;

case -518:   // repeat
             // WHILE's placeholder sits above BEGIN's address. It is patched to point past the -54
             // and target appended below, then BEGIN's address is popped as the jump target.
             resolveControl(2);
             appendInt(-54);
             appendInt(returnStack[returnStackPointer]);
             returnStackPointer--;
             break;

case -519:   // s" stores the string as characters in the code
             {
              // In execution mode the characters go to the end of code, then the address and the
              // length are pushed.
              String s = readToken('"');
              if (mode == 1) {
                  stackPointer++;
                  stack[stackPointer].setInt(code.size());
                  for (int i = 0; i < s.length(); i++) {
                      code.addElement(new Character(s.charAt(i)));
                  }
                  stackPointer++;
                  stack[stackPointer].setInt(s.length());
                  break;
              }
              appendInt(-5);
              // With p = code.size(), the address Cell sits at p, the -54 at p+1 and its target at
              // p+2, so the characters start at p+3 and the length literal follows them.
              appendObject(new Cell(code.size() + 3));
              beginControl(-54);             // jump over the characters
              for (int i = 0; i < s.length(); i++) {
                  code.addElement(new Character(s.charAt(i)));
              }
              resolveControl(0);
              appendInt(-5);
              appendObject(new Cell(s.length()));
             }
             break;
  }
}

private void definePrimitive(String word, int value) {
    primitives.put(word,new Integer(value));
}
private void defineImmediate(String word, int value) {
    immediates.put(word,new Integer(value));
}

// Internal building of primitive dictionary

public final void initialize() {
    int i;
    // The arrays are sized from plotWidth here, so change plotWidth only before calling
    // initialize.
    graphArray = new Cell[10][plotWidth];
    plotValues = new int[10][plotWidth];
    settings.digits = 8;
    mode       = 1; // execution mode
    for(i=0;i<1000;i++) memory[i] = new Cell(0);
    for(i= 0;i< 50;i++) stack[i]  = new Cell(0);
    for(i= 0;i<100;i++) returnStack[i]  = 0;
    for(i= 0;i< 20;i++) loopStack[i]  = new LoopFrame();
    for(i= 0;i< 10;i++)
        for(int g=0; g<plotWidth; g++)
            graphArray[i][g]    = new Cell();
    // put replaces any existing entry, so calling initialize again restores the built-in codes
    // without duplicates.
    definePrimitive("ret",-1);
    definePrimitive("quit",-2);
    definePrimitive("dup",-3);
    definePrimitive("drop",-4);
    definePrimitive(".",-6);
    definePrimitive("swap",-7);
    definePrimitive("rot",-8);
    definePrimitive("+",-9);
    definePrimitive("-",-10);
    definePrimitive("*",-11);
    definePrimitive("/",-12);
    definePrimitive("abs",-13);
    definePrimitive("exp",-14);
    definePrimitive("sqrt",-15);
    definePrimitive("sin",-16);
    definePrimitive("asin",-17);
    definePrimitive("cos",-18);
    definePrimitive("acos",-19);
    definePrimitive("tan",-20);
    definePrimitive("atan",-21);
    definePrimitive("pi",-22);
    definePrimitive("@",-23);
    definePrimitive("!",-24);
    definePrimitive("i",-27);  // inner loop index
    definePrimitive("j",-28);  // next outer loop index
    definePrimitive("k",-29);  // next .. outer loop index
    definePrimitive("0",-30);
    definePrimitive("space",-31);
    definePrimitive("cr",-32);
    definePrimitive("ln",-34);
    definePrimitive("lg",-35);
    definePrimitive("^",-36);
    definePrimitive("max",-37);
    definePrimitive("min",-38);
    definePrimitive("rnd",-39); 
    definePrimitive("erfc",-40);
    definePrimitive("=",-42);
    definePrimitive("<",-43);
    definePrimitive(">",-44);
    definePrimitive("<=",-45);
    definePrimitive(">=",-46);
    definePrimitive("sinh",-47);
    definePrimitive("cosh",-48);
    definePrimitive("tanh",-49);
    definePrimitive("asinh",-50);
    definePrimitive("acosh",-51);
    definePrimitive("atanh",-52);
    definePrimitive("over",-66);
    definePrimitive("graph",-67);
    definePrimitive("plot",-68);
    definePrimitive("show",-69);
    definePrimitive("yshow",-70);
    definePrimitive("sleep",-71);
    definePrimitive("int",-72);
    definePrimitive("val",-76);
    definePrimitive("value",-76);
    definePrimitive("[']",-79);
    definePrimitive("exec",-80);
    definePrimitive("r>",-83);
    definePrimitive(">r",-84);
    definePrimitive("not",-85);
    definePrimitive("or",-86);
    definePrimitive("and",-87);
    definePrimitive("1+",-88);
    definePrimitive("1-",-89);
    definePrimitive("2*",-90);
    definePrimitive("2/",-91);
    definePrimitive("%",-92);
    definePrimitive("r@",-94);
    definePrimitive("step",-95);
    definePrimitive("bye",-97);
    definePrimitive("format",-98);
    definePrimitive("depth",-99);
    definePrimitive("cli",-100);
    definePrimitive("clo",-101);
    definePrimitive("milliseconds",-102);
    definePrimitive("randomize",-103);
    definePrimitive("today",-104);
    definePrimitive("now",-105);
    definePrimitive("norm",-106);
    definePrimitive("sci",-107);
    definePrimitive("eng",-108);
    definePrimitive("here",-109);
    definePrimitive("allot",-110);
    definePrimitive("create",-111);
    definePrimitive(",",-113);
    definePrimitive("'",-114);
    definePrimitive("immediate",-115);
    definePrimitive("last_word",-116);
    definePrimitive("i@",-117);
    definePrimitive("i!",-118);
    definePrimitive("c!",-119);
    definePrimitive("c@",-120);
    definePrimitive("emit",-121);
    definePrimitive("line",-129);
    definePrimitive("color",-130);
    definePrimitive("box",-131);
    definePrimitive("pixel",-132);
    definePrimitive("?key",-133);
    definePrimitive("xsize",-134);
    definePrimitive("ysize",-135);
    definePrimitive("dump",-500);
	
    // Immediates run through runWord even in compile mode, and they are looked up before
    // primitives.
    defineImmediate(":",-501);
    defineImmediate(";",-502);
    defineImmediate("(",-503);
    defineImmediate(".\"",-504);
    defineImmediate("if",-505);
    defineImmediate("then",-506);
    defineImmediate("else",-507);
    defineImmediate("[",-508);
    defineImmediate("]",-509);
    defineImmediate("[compile]",-510);
    defineImmediate("begin",-511);
    defineImmediate("until",-512);
    defineImmediate("do",-513);
    defineImmediate("loop",-514);
    defineImmediate("to",-515);
    defineImmediate("does>",-516);
    defineImmediate("+do",-517);
    defineImmediate("repeat",-518);
    defineImmediate("while",-505);  // "WHILE" maps to the same code as "IF"
    defineImmediate("s\"",-519);
}

// What follows are the frequently used utility routines __________------------

private int lookupWord() {
  // Immediates take precedence over primitives of the same name. An unknown name sets the flag and
  // throws, and errorMessage reports it.
  String word = readToken(' ').toLowerCase();
  Integer instruction;
  if((instruction = (Integer) immediates.get(word)) == null) {
    instruction = (Integer) primitives.get(word);}
  if(instruction == null) {
    hasUnknownWord = true;
    unknownWord = word;
    throw new RuntimeException();
  }
  return instruction.intValue();
}

private void runWord(int word) {
            // runs a word until it returns;
            // a primitive is executed only once
  execute(word);
  if (word<0) // immediate execution of primitive
     return;
  
  // sp is the depth right after the call pushed its return address, and the matching RET pops it
  // and ends the loop. Nested calls push and pop above this level.
  int sp = returnStackPointer;
  while (returnStackPointer>=sp) {
    int ip = (Integer) code.elementAt(instructionPointer); 
    instructionPointer ++;
    execute(ip);
  }
}

private void beginControl(int word) {
    // Used only at compile time: the position of the placeholder 0 is pushed on the return stack
    // for resolveControl to patch.
    code.addElement(new Integer(word));
    returnStackPointer++;
    returnStack[returnStackPointer] = code.size();
    code.addElement(new Integer(0));
}

private void resolveControl(int offset) {
    // Writes the branch target, the current end plus offset, into the most recent open
    // placeholder.
    code.setElementAt(new Integer(code.size()+offset), returnStack[returnStackPointer]);
    returnStackPointer--;
}

/**
 * Returns the text up to ch or a newline, whichever comes first, and skips empty tokens between
 * repeated delimiters. "1  2" gives "1", then "2", leaving parsePos at 5.
 */
private String readToken(int ch) {
    // Starting above parsePos keeps the first pass from skipping a character.
    int newParsePos = parsePos+1;
    int tokenStart;
    do {
        if (newParsePos<=parsePos) parsePos++;   // skip an empty token
        newParsePos=source.indexOf(ch,parsePos);
        int eolPos=source.indexOf("\n",parsePos);
        if (newParsePos < 0) newParsePos=eolPos;
        if ((eolPos>0) && (eolPos < newParsePos)) newParsePos = eolPos;
        if (newParsePos < 0) newParsePos=source.length();
        tokenStart = Math.min(parsePos, newParsePos);
    } while (newParsePos<=parsePos && parsePos<source.length());   // an empty token at the end
    // The delimiter is consumed. At the end of the source parsePos reaches the length, which ends
    // interpret's loop.
    parsePos = newParsePos+1;
    return source.substring(tokenStart,newParsePos);
}

private void appendInt(int i) {
  code.addElement(new Integer(i));
}

private void appendObject(Object o) {
  code.addElement(o);
}

/* Main interpret routine starts here... */
final void interpret() {
    halted = false;
    parsePos = 0;
    Integer immediate, instr;
    Cell number;
    // Trimming stops a trailing space or newline from producing an empty final token.
    source = source.trim();
    String input;
    while(parsePos<source.length()) {
      input = readToken(' ');
            // convert to lower case
      String word = input.toLowerCase();
          // Look up word in immediate dictionary, and if not found
          // in primitive dictionary
      instr = (Integer) primitives.get(word);
      immediate = (Integer) immediates.get(word);
      if(immediate!=null) {
          runWord(immediate.intValue());   // word is an immediate
      }
         // ... execution mode
      else if(mode == 1) {
          if(instr!=null) {                // word is known primitive
              runWord(instr.intValue());
          }
                    // cannot understand word: try a number
          else {
              // Any text that Cell turns into zero counts as not a number. The word 0 is a
              // primitive and never reaches here, but other spellings of zero are reported as
              // unknown.
              number = new Cell(input);
              if(number.isEqual(Cell.ZERO)) { // Not a number: unknown word
                  unknownWord = input;
                  hasUnknownWord = true;
                  throw new RuntimeException();
              }
              stackPointer++;
              stack[stackPointer].set(number);
          }
      }
          // ... compile mode.
      else {
          if(instr!=null) {                // word is known primitive
              appendInt(instr.intValue());
          }
                    // cannot understand word: try a number
          else {
              number = new Cell(input);
              if(number.isEqualInt(0)) {    // Not a number: unknown word
                  unknownWord = input;
                  hasUnknownWord = true;
                  throw new RuntimeException();
              }
              // Each literal gets its own Cell in code, so @ and ! on one literal do not affect
              // another.
              appendInt(-5);       // ... actually the lit routine
              appendObject(number); // ... create new individual copy
          }
      }
    }

    // Continue running whatever is still on the return stack.

    if(returnStackPointer>=0) {
       // An entry still on the return stack, such as the address QUIT saved before throwing, is
       // resumed here and runs until the stack is empty. An unclosed IF, DO or BEGIN leaves a
       // placeholder position here that is then run as an address.
       instructionPointer = returnStack[returnStackPointer];
       returnStackPointer--;
    }
    while(returnStackPointer>=0) {
       int ip = (Integer) code.elementAt(instructionPointer); 
       instructionPointer ++;
       execute(ip);
    }
}


public final void reset() {   // Reinitialize
  code.removeAllElements();
  instructionPointer = 0;
  stackPointer = -1;          // Clear all stacks
  returnStackPointer = -1;
  loopDepth   = -1;
  mode        =  1;           // Set execution mode
  plotting    =  false;
}

public final String errorMessage() {
      // Stack errors are recognised from pointers left outside their ranges, and the unknown-word
      // flag is cleared so it is reported only once.
      String errorMessage = "Error. ";
          // report on stack errors
      if(stackPointer<-1) 
        errorMessage = errorMessage+"Stack underflow. ";
      if(stackPointer>=50) 
        errorMessage = errorMessage+"Stack overflow. ";
      if(returnStackPointer<-1) 
        errorMessage = errorMessage+"Rstack underflow. ";
      if(returnStackPointer>=100)
        errorMessage = errorMessage+"Rstack overflow. ";
          // report unknown word errors
      if(hasUnknownWord) {
        errorMessage = errorMessage + unknownWord+" not found.";
        hasUnknownWord = false;                   // clear error condition
      }
      return errorMessage;
}

/**
 * These default hooks print to standard output or do nothing; they are public and not final, so a
 * subclass can replace them.
 */
public void print(String s) {
    System.out.println(s);
}

public void showPlot() {
    System.out.println("PLOT");
}

public void flushGraph() {}

public void sleep(long delay) {
}
public void clearScreen() {}

public void closeGraphics() {}

public void exitHook() {}

public void drawShape(int x, int y, int kind) {}

public void drawPixel(int x, int y) {}

public void setColor(int color) {}

/**
 * With this default, ?KEY always pushes 0.
 */
public int getKey() {
    return 0;
}

}
