/*
 * Launches puzzles from an applet page or from the command line: init loads a puzzle class by
 * name, builds one instance per title/puzzle parameter pair (or a single no-argument instance when
 * standalone), and turns the interfaces that class implements into capability flags that decide
 * which menu items appear. The applet itself shows only a launch button, and pressing it calls
 * refreshFrame, which builds a frame around the shared menu bar and panel on first use and swaps
 * the chosen puzzle's canvas into it. The inner listener classes route menu, button, key and mouse
 * events to curPuzz, casting it to a capability interface only after checking the matching flag.
 * puzzNo, curPuzz, the frame and the flags are state shared by init, refreshFrame and the
 * handlers.
 */
package renvoLix;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.util.Vector;

public class renvoLix_2 extends Applet {
    
    private static final long serialVersionUID = 1L;
    final String strVersion = "RenvoLix version 3.00";
    final String strCopyright = "(c) Jane Doe 2002-2020";
    final String strSite = "www.puzzlesite.example";
 
    /**
     * Built lazily by refreshFrame; puzzFrameVisible tracks whether it is shown so the launch
     * button can skip re-showing an open frame.
     */
    Frame puzzFrame=null;
    boolean  puzzFrameVisible = false;
    
    /**
     * Capability flags, set true by setFlags when the puzzle class implements the matching
     * interface, and then possibly cleared again by applet parameters in init.
     */
    boolean impStd=false;
    boolean impSolve=false;
    boolean impGenerate=false;
    boolean impMark=false;
    boolean impLoad=false;
    boolean impSave=false;
    boolean impDesign=false;
    boolean impDrag=false;
    boolean impMMove=false;
    boolean impKey=false;
    boolean impOpts=false;
    boolean impGaps=false;
    
    MenuBar fixedMenuBar;
    Menu mnActions, mnOptions=null, mnHelp, mnAbout,mnPuzzles;
    MenuItem mniRestart, mniExit, mniNext, mniPrev, mniRules, mniItems[];

    boolean standAlone=false, designMode=false;
    String  strStandAloneClass;
    Color   clrLabel=Color.white, 
            clrButton=Color.lightGray;
    
    String puzzTypeString="Unknown", puzzAboutString, puzzConceptString,puzzCopyrString;
    
    /**
     * One shared instance of each canvas listener, so that refreshFrame can later detach exactly
     * the object it attached when it switches puzzles.
     */
    hitStdButton        buttHandler = new hitStdButton();
    myWinAdap           winHandler = new myWinAdap();
    myKeyAdap 		keyHandler = new myKeyAdap();
    myMouseAdap 	mouseHandler = new myMouseAdap();
    myDragAdap 		dragHandler = new myDragAdap();

    Vector          puzzList;
    /**
     * puzzNo indexes puzzList; curPuzz is the puzzle whose canvas is installed, and it only
     * catches up with puzzNo when refreshFrame runs.
     */
    int             puzzNo=0;
    stdPuzz         curPuzz=null;
    Label           labTitle;
    Panel           panUpper,panLower,fixedPanel;
    Button          btnNorth,btnSouth,
                    btnWest,btnEast,btnApplet;
    
    
//  add an item to a menu
    private void addFeature (Menu mnTarget, String strLabel, ActionListener act) {
        // Each feature item gets its own listener object; the item's label also serves as its
        // default action command, which hitOpt hands to the puzzle.
        MenuItem mniNew=new MenuItem(strLabel);
        mniNew.addActionListener(act);
        mnTarget.add(mniNew);
    }

//  set the capability flags from the interfaces of the puzzle class
    private void setFlags(Class puzzType) {
        Class[]     aPuzzTypes;
        String      strClass;

        // getInterfaces returns only the interfaces the class declares directly, not those of its
        // superclasses, and each name is matched by suffix so the package prefix does not matter.
        aPuzzTypes=puzzType.getInterfaces();
        for(int i=0; i<aPuzzTypes.length; i++) {
            strClass=aPuzzTypes[i].getName();
            if (strClass.endsWith("stdPuzz"))	    	impStd=true;
            if (strClass.endsWith("solvePuzz"))	    	impSolve=true;
            if (strClass.endsWith("generatePuzz"))	impGenerate=true;
            if (strClass.endsWith("markPuzz"))	    	impMark=true;
            if (strClass.endsWith("loadPuzz"))	    	impLoad=true;
            if (strClass.endsWith("savePuzz"))	    	impSave=true;
            if (strClass.endsWith("designPuzz"))	    	impDesign=true;
            if (strClass.endsWith("dragPuzz"))	    	impDrag=true;
            if (strClass.endsWith("mmovePuzz"))	    	impMMove=true;
            if (strClass.endsWith("keyPuzz"))	    	impKey=true;
            if (strClass.endsWith("optPuzz"))	    	impOpts=true;
            }
    }

/**
 * Main init method --- action starts here.
 */
    public void init(){
        Class		puzzType;
        Constructor 	aCon;
        Object 		aPuzz;
        Class[] 	aPuzzTypes;
        String              strPuzzle, strTitle,strSoln;



        puzzList=new Vector();

        if (!standAlone) {
            try {
                // The "class" parameter must hold a fully qualified class name; if it cannot be
                // loaded the process ends.
                puzzType = Class.forName(getParameter("class"));
                } catch (Exception e) {
                    System.out.println("forName threw: "+e);
                    System.exit(0);
                    puzzType=null;
                }

            aCon=null;
            // The puzzle class must offer a public constructor taking two Strings, which receive
            // the title and the puzzle text for each index.
            aPuzzTypes=new Class[2];
            aPuzzTypes[0]=String.class;
            aPuzzTypes[1]=String.class;
            try {
                aCon=puzzType.getConstructor(aPuzzTypes);
                } catch (Exception e) {
                        System.out.println("getConstructor threw: "+e);
                        System.exit(0);
                }

            // Flags are read from the class before the parameters below, because those parameters
            // can only switch a feature off and never on.
            setFlags(puzzType);

// Parameters may disable standard features (solve,generate,design)

            strSoln = getParameter("solve");
            // Only the exact value "disable" clears a flag; a missing parameter or any other value
            // keeps what the class declares.
            if (strSoln!=null && strSoln.equals("disable")) impSolve=false;
            strSoln = getParameter("generate");
            if (strSoln!=null && strSoln.equals("disable")) impGenerate=false;
            strSoln = getParameter("design");
            if (strSoln!=null && strSoln.equals("disable")) impDesign=false;
            
            strSoln = getParameter("allowgaps");
            // Gaps are allowed only for the exact value "true".
            if (strSoln!=null && strSoln.equals("true")) impGaps=true;

// Sort out the individual puzzle instances themselves

            Object[] params2 = new Object[2];
            int foundCount = 0;
            // Scans indexes 0 to 999. Example: title0/puzzle0 and title1/puzzle1 set with title2
            // missing gives two puzzles; with allowgaps index 2 is skipped and the scan continues
            // to later indexes.
            for (int i=0; i<1000; i++) {
                strTitle = getParameter("title" + i);
                strPuzzle = getParameter("puzzle" + i);
                strSoln = getParameter("soln" + i);
                if (strTitle!=null && strPuzzle!=null) {
                    // "END" in either the title or the puzzle parameter stops the scan at that
                    // index, without creating a puzzle for it.
                    if (strTitle.equals("END") || strPuzzle.equals("END")) break;
                    }
                else {
                    // Without gaps, the first index missing a title or a puzzle ends the list;
                    // with gaps it is logged and skipped.
                    if (!impGaps) break;
                    System.out.println("Puzz Id:"+i+" title="+strTitle+"puzz="+strPuzzle+" (ignore)");
                    continue;
                }
                try {
                    params2[0] = strTitle;
                    params2[1] = strPuzzle;
                    aPuzz = aCon.newInstance(params2);
                    puzzList.addElement(aPuzz);
                    foundCount++;
                    // A solution is stored only when solving is still enabled after the parameter
                    // checks and a soln parameter exists for this index.
                    if (impSolve && strSoln!=null) ((solvePuzz)aPuzz).setSoln(strSoln);
                    } catch (Exception e) {
                        System.out.println("newInstance threw: "+e);
                        System.exit(0);
                    }
            }
        } else {
            // Standalone mode builds one puzzle of the class named by main's first argument, with
            // the no-argument constructor. Its flags come from the same interface scan.
            Class puzzClass;
            try {
                puzzClass  = Class.forName(strStandAloneClass);
            } catch (Exception e) {
                System.out.println (e);
                System.exit (0);
                puzzClass=null;
            }
            setFlags(puzzClass);
            try {
                puzzList.addElement(puzzClass.newInstance());
            } catch (Exception e) {
                System.out.println(e);
                System.exit (0);
            }
        }

        puzzTypeString=((stdPuzz)puzzList.elementAt(0)).puzzType();
        puzzAboutString=((stdPuzz)puzzList.elementAt(0)).puzzAbout();
        puzzConceptString=((stdPuzz)puzzList.elementAt(0)).puzzConcept();
        puzzCopyrString=((stdPuzz)puzzList.elementAt(0)).puzzCopyRight();
        // The first puzzle's answer decides whether the four direction buttons exist at all, for
        // every puzzle in the list.
        boolean wantNEWS=((stdPuzz)puzzList.elementAt(0)).wantNEWS();
        
    //  Build main menu for the first time.
        
        fixedMenuBar=new MenuBar();
        
    //  form the "Actions" menu
        mnActions=new Menu("Actions");
        // Restart, Exit, Next, Previous, Rules and the puzzle items all share buttHandler, which
        // tells them apart by event source.
        mniRestart=new MenuItem("Restart");
        mnActions.add(mniRestart);
        
        if (impMark) {
            addFeature(mnActions,"Mark",new hitMark());
            addFeature(mnActions,"Restore",new hitRestore());
        }
        
        if (impSolve) addFeature(mnActions,"Solve",new hitSolve());
        if (impLoad) addFeature(mnActions,"Load",new hitLoad());
        if (impSave) addFeature(mnActions,"Save",new hitSave());
        
        if (impDesign) {
            addFeature(mnActions,"Design",new hitDesign());
            addFeature(mnActions,"Play",new hitPlay());
        }
        
        if (impOpts) {
            mnOptions=new Menu("Options");
            // Each option string becomes a menu item whose label is later passed back unchanged to
            // selectOpt.
            String strOpts[]=((optPuzz)puzzList.elementAt(0)).listOpts();
            for (int i=0; i<strOpts.length; i++) {
                addFeature(mnOptions,strOpts[i],new hitOpt());
            }
        }
        
        // An AWT menu item labelled "-" is drawn as a separator.
        mnActions.add(new MenuItem("-"));
        mniExit=new MenuItem("Exit");
        mnActions.add(mniExit);
        
        mniRestart.addActionListener(buttHandler);
        mniExit.addActionListener(buttHandler);
        
    //  add Actions menu to the master
        
        fixedMenuBar.add(mnActions);
        if (mnOptions!=null) fixedMenuBar.add(mnOptions);

    //  form the "Puzzles" menu
        
        mnPuzzles=new Menu("Puzzles");	

        // Next and Previous exist only with two or more puzzles; otherwise those fields stay null
        // and their handler branches never match.
        if (puzzList.size()>1) {
            mniNext=new MenuItem("Next");
            mniPrev=new MenuItem("Previous");
            mniNext.addActionListener(buttHandler);
            mniPrev.addActionListener(buttHandler);
            mnPuzzles.add(mniNext);
            mnPuzzles.add(mniPrev);
            }

        if (impGenerate) addFeature(mnPuzzles,"Auto-generate",new hitGenerate());
        mnPuzzles.add(new MenuItem("-"));
        // mniItems runs parallel to puzzList, so the handler finds the chosen puzzle by the
        // position of the clicked item.
        mniItems=new MenuItem[puzzList.size()];
        for (int i=0; i<puzzList.size(); i++) {
            stdPuzz menuPuzz=(stdPuzz)puzzList.elementAt(i);
            mniItems[i]=new MenuItem(menuPuzz.title());
            mnPuzzles.add(mniItems[i]);
            mniItems[i].addActionListener(buttHandler);
        }
        
    //  add Puzzles menu to the master
        
        fixedMenuBar.add(mnPuzzles);
        
    //  form the "Help" menu
        
        mnHelp=new Menu("Help");
        mniRules=new MenuItem("Rules");
        mnAbout=new Menu("About");
        mnAbout.add(new MenuItem(puzzAboutString));
        if (puzzConceptString!=null) mnAbout.add(new MenuItem(puzzConceptString));
        if (puzzCopyrString!=null) mnAbout.add(new MenuItem(puzzCopyrString));
        mnAbout.add(new MenuItem(strVersion));
        mnAbout.add(new MenuItem(strCopyright));
        mnAbout.add(new MenuItem(strSite));
        
        mnHelp.add(mniRules);
        mnHelp.add(mnAbout);

    //add Help menu to the master

        fixedMenuBar.setHelpMenu(mnHelp);
        mniRules.addActionListener(buttHandler);
        
    //add items to the fixed panel
        
        panUpper=new Panel(new GridLayout(1,1));
        panUpper.setBackground(clrButton);
        labTitle=new Label("loading...",Label.CENTER);
        labTitle.setBackground(clrLabel);
        panUpper.add(labTitle);
        
        panLower=new Panel(new BorderLayout());
        panLower.setBackground(clrButton);
        
        // The direction buttons sit around the centre of panLower, where refreshFrame later puts
        // the puzzle canvas.
        if (wantNEWS) {
            btnNorth=new Button("N");
            btnNorth.setBackground(clrButton);
            btnNorth.addActionListener(buttHandler);
            btnSouth=new Button("S");
            btnSouth.setBackground(clrButton);
            btnSouth.addActionListener(buttHandler);
            btnWest=new Button("W");
            btnWest.setBackground(clrButton);
            btnWest.addActionListener(buttHandler);
            btnEast=new Button("E");
            btnEast.setBackground(clrButton);
            btnEast.addActionListener(buttHandler);
            
            panLower.add("North",btnNorth);
            panLower.add("South",btnSouth);
            panLower.add("West",btnWest);
            panLower.add("East",btnEast);
            }
        
        fixedPanel=new Panel(new BorderLayout());
        fixedPanel.setBackground(clrLabel);
        fixedPanel.add("North",panUpper);
        fixedPanel.add("Center",panLower);
        setLayout(new GridLayout(1,1));
        // The applet area holds only this button; the puzzle itself is shown in the separate
        // frame.
        btnApplet=new Button();
        btnApplet.setBackground(clrButton);
        btnApplet.setLabel("Click here to play");
        btnApplet.addActionListener(buttHandler);
        add(btnApplet);
   }

/**
 * Start method, no action.
 */
    public void start (){}

/**
 * Stop method, no action.
 */
    public void stop(){}

/**
 * Destroy method, aborts the current puzzle and hides the frame
 */
    public void destroy() {
        // The current puzzle is aborted before its frame is hidden.
        if (curPuzz!=null) curPuzz.abort();
        hideMainFrame();
    }

/**
 * Initialise main Frame for the puzzle itself (on first use) and show the current puzzle
 */
    private void refreshFrame() {
        stdPuzz aPuzz;
        Dimension dim;
    	
        // The frame is sized from the first puzzle and built once. Example: a preferred size of
        // 300 by 300 gives a 300 by 350 frame, the extra 50 pixels leaving room for the title
        // strip.
        if (puzzFrame==null) {
            aPuzz=(stdPuzz)puzzList.elementAt(0);
            dim=aPuzz.prefSize();
            puzzFrame=new Frame(puzzTypeString);
            puzzFrame.setLayout(new BorderLayout());
            puzzFrame.addWindowListener(winHandler);
            puzzFrame.setMenuBar(fixedMenuBar);
            puzzFrame.add(fixedPanel,"Center");
            puzzFrame.setSize(dim.width,dim.height+50);
            // Whether the user may resize the frame is also decided by the first puzzle alone.
            puzzFrame.setResizable(aPuzz.resizeOK());
            puzzFrame.setLocation(75,25);
            }
   
        // Canvas and listeners are swapped only when a different puzzle is chosen; choosing the
        // same one just reinitialises and re-shows it.
        if (curPuzz != puzzList.elementAt(puzzNo)) {

        // remove the old puzz
            if (curPuzz!=null) {
                // Listeners are removed from the old canvas so key and mouse events stop reaching
                // a puzzle that is no longer shown.
                curPuzz.getCanvas().removeKeyListener(keyHandler);
                curPuzz.getCanvas().removeMouseListener(mouseHandler);
                if (impDrag || impMMove) curPuzz.getCanvas().removeMouseMotionListener(dragHandler);
                panLower.remove(curPuzz.getCanvas());
                }
            
        // initialise the 'current' puzz, and add it back into the hat
        
            curPuzz=(stdPuzz)puzzList.elementAt(puzzNo);
            curPuzz.getCanvas().addKeyListener(keyHandler);
            curPuzz.getCanvas().addMouseListener(mouseHandler);
            // The motion listener is attached only when drag or move events are wanted, matching
            // the condition used when removing it.
            if (impDrag || impMMove) curPuzz.getCanvas().addMouseMotionListener(dragHandler);
            panLower.add("Center",curPuzz.getCanvas());
            // Adding a component to a panel that is already laid out needs validate before the new
            // canvas gets its size and position.
            panLower.validate();
            fixedPanel.validate();
        }
        // reinit runs on every refresh, including when the launch button reopens a hidden frame.
        curPuzz.reinit();
        labTitle.setText("Puzzle: " + curPuzz.title());
        puzzFrame.show();
        puzzFrameVisible=true;
        return;
    }

/**
 * Hide the puzzle frame
 */
    private void hideMainFrame() {
        // Nothing to hide before the frame has been built.
        if (puzzFrame==null) return;
        puzzFrame.hide();
        puzzFrameVisible=false;
	    // The launch button is relabelled so it can open the frame again, starting from the first
	    // puzzle.
	    btnApplet.setLabel("Click here to play");
        return;
   }

    /**
     * Runs the applet inside a small frame of its own, for the puzzle class named by the first
     * argument. Only the launch button shows there.
     */
    public static void main (String args[]) {
        renvoLix_2 applet_renvoLix=new renvoLix_2();
        // standAlone must be set before init so it takes the no-argument constructor branch; a
        // class name is required as the first argument.
        applet_renvoLix.standAlone = true;
        applet_renvoLix.strStandAloneClass = args[0];
        applet_renvoLix.init();
        applet_renvoLix.start();
        Frame frame=new Frame("Standalone");
        frame.add("Center",applet_renvoLix);
        frame.setSize(250,50);
        frame.show();
   }

/**
 * Listeners/Adaptors for various events which ripple into the current puzzle
 */

    public class hitStdButton implements ActionListener {

    public void actionPerformed(ActionEvent evt){
        Object obj=evt.getSource();
        // The launch button always restarts at the first puzzle, and only when the frame is not
        // already showing.
        if (obj==btnApplet) {
            if (puzzFrame==null || !puzzFrameVisible) {
                    puzzNo=0;
                    refreshFrame();
            }
            
        } else if (obj == btnNorth) {
            curPuzz.navigate(stdPuzz.NN);
            
        } else if (obj == btnSouth) {
            curPuzz.navigate(stdPuzz.SS);

        } else if (obj == btnWest) {
            curPuzz.navigate(stdPuzz.WW);
            
        } else if (obj == btnEast) {
            curPuzz.navigate(stdPuzz.EE);
            
        } else if (obj == mniRestart) {
                curPuzz.restart();
            
        } else if (obj == mniExit) {
            hideMainFrame();

        } else if (obj == mniRules) {
            Panel aRuleSet = curPuzz.getRules();
            // A popup appears only when the puzzle returns a rules panel and the frame exists to
            // own it.
            if (aRuleSet!=null && puzzFrame!=null)	new popUpMessage(puzzFrame,"Instructions",aRuleSet);
            
        } else if (obj == mniNext) {
            // Bounds are checked before moving. Example: with three puzzles and puzzNo at 2, Next
            // does nothing.
            if (puzzNo<puzzList.size()-1){
                puzzNo++;
                refreshFrame();
                }
        } else if (obj == mniPrev) {
            if (puzzNo>0){
                puzzNo--;
                refreshFrame();
                }
        } else {
            // Any other source is searched among the per-puzzle menu items; its index becomes the
            // new puzzNo.
            for (int i=0; i<puzzList.size(); i++) {
                if (evt.getSource()==mniItems[i]) {
                    puzzNo=i;
                    refreshFrame();
                    break;
                }
            }
            //Return focus to puzzle
        }
        // After any action the puzzle is asked to take the keyboard focus back, so keys keep
        // reaching its canvas.
        curPuzz.returnFocus();
 	}
    }
    public class hitSolve implements ActionListener {
        public void actionPerformed(ActionEvent evt){
            // Each feature handler checks its flag again before casting curPuzz to the capability
            // interface.
            if (!impSolve) return;
            Panel aSolnSet = ((solvePuzz)curPuzz).getSolnInfo();
            if (aSolnSet!=null && puzzFrame!=null)	new popUpMessage(puzzFrame,"Solution",aSolnSet);
        }
    }
    public class hitMark implements ActionListener {
        public void actionPerformed(ActionEvent evt){
            if (impMark) ((markPuzz)curPuzz).setMark();
        }
    }
    public class hitRestore implements ActionListener {
        public void actionPerformed(ActionEvent evt){
            if (impMark) ((markPuzz)curPuzz).restoreMark();
        }
    }
    
    public class hitLoad implements ActionListener {
        public void actionPerformed(ActionEvent evt){
            if (impLoad) {
                ((loadPuzz)curPuzz).fullLoad();
                // Loading, generating, designing and playing can change the puzzle's title, so the
                // label is refreshed after each.
                labTitle.setText("Puzzle: " + curPuzz.title());
            }
        }
    }
    
    public class hitSave implements ActionListener {
        public void actionPerformed(ActionEvent evt){
            if (impSave) ((savePuzz)curPuzz).fullSave();
        }
    }
    
    public class hitGenerate implements ActionListener {
        public void actionPerformed(ActionEvent evt){
            if (impGenerate) {
                ((generatePuzz)curPuzz).generate();
                labTitle.setText("Puzzle: " + curPuzz.title());
            }
        }
    }
    
    public class hitDesign implements ActionListener {
        public void actionPerformed(ActionEvent evt){
            if (impDesign) {
                ((designPuzz)curPuzz).designMode();
                labTitle.setText("Puzzle: " + curPuzz.title());
            }
        }
    }
    
    public class hitPlay implements ActionListener {
        public void actionPerformed(ActionEvent evt){
            if (impDesign) {
                ((designPuzz)curPuzz).playMode();
                labTitle.setText("Puzzle: " + curPuzz.title());
            }
        }
    }
    
    public class hitOpt implements ActionListener {
        public void actionPerformed(ActionEvent evt){
            // The action command is the menu item's label, the same string listOpts supplied when
            // the menu was built.
            if (impOpts) ((optPuzz)curPuzz).selectOpt(evt.getActionCommand());
        }
    }
    
    public class myWinAdap extends WindowAdapter {
        public void windowClosing(WindowEvent evt){
            if (evt.getSource()==null) return;
            // Closing the window only hides it, keeping the frame and puzzles for the next launch.
            if (evt.getSource()==puzzFrame) hideMainFrame();
        }
    }

/**
* Alternative handler for the applet button, logging the events it receives
*/
    
    public class hitMainButton extends MouseAdapter implements ActionListener {
        public void actionPerformed(ActionEvent evt){
            System.out.println("actionPerformed: "+evt.toString());
            if (evt.getSource()==btnApplet) {
                if (puzzFrame==null || !puzzFrameVisible) {
                    puzzNo=0;
                    refreshFrame();
                }
            }
        }
        public void mouseClicked(MouseEvent evt){
            System.out.println("mouseClicked: "+evt.toString());
            if (evt.getSource()==btnApplet) {
                if (puzzFrame==null || !puzzFrameVisible) {
                    puzzNo=0;
                    refreshFrame();
                }
            }
        }
    }

    public class myKeyAdap extends KeyAdapter {
        public void keyPressed(KeyEvent evt){
            if (curPuzz==null) return;
            // A key puzzle gets the typed character first; the switch below still runs, so keys
            // such as space or H also restart or navigate.
            if (impKey) ((keyPuzz)curPuzz).keyPress(evt.getKeyChar());

            // Space restarts; the arrow keys and H, L, K, J move west, east, north and south.
            switch(evt.getKeyCode()){
                    case KeyEvent.VK_SPACE : curPuzz.restart(); break;
                    
                    case KeyEvent.VK_LEFT  :
                    case KeyEvent.VK_H     : curPuzz.navigate(stdPuzz.WW); break;

                    case KeyEvent.VK_RIGHT :
                    case KeyEvent.VK_L     : curPuzz.navigate(stdPuzz.EE); break;
                    
                    case KeyEvent.VK_UP    :
                    case KeyEvent.VK_K     : curPuzz.navigate(stdPuzz.NN); break;
                    
                    case KeyEvent.VK_DOWN  :
                    case KeyEvent.VK_J     : curPuzz.navigate(stdPuzz.SS); break;
                    }
        }
    }

    public class myDragAdap extends MouseMotionAdapter{
    public void mouseDragged(MouseEvent evt){
        // Both motion events reach this listener whenever either flag is set, so each method
        // checks its own flag.
        if (curPuzz!=null && impDrag) {
            ((dragPuzz)curPuzz).mouseDrag(evt.getX(),evt.getY());
            return;
        }
    }
    public void mouseMoved(MouseEvent evt){
        if (curPuzz!=null && impMMove) {
            ((mmovePuzz)curPuzz).mouseMove(evt.getX(),evt.getY());
            return;
        }
    }
    }
    
    public class myMouseAdap extends MouseAdapter{
        /**
         * mouseClick receives true for a release and false for a press, with canvas coordinates.
         */
        public void mouseReleased(MouseEvent evt){
            if (curPuzz==null) return;
            curPuzz.mouseClick(true,evt.getX(),evt.getY());
	}
    public void mousePressed(MouseEvent evt){
            if (curPuzz==null) return;
            curPuzz.mouseClick(false,evt.getX(),evt.getY());
    }
    }
    
    public class catchClickEvent extends MouseAdapter implements ActionListener {
        public void actionPerformed(ActionEvent evt){
            System.out.println("clickEvent [actionPerformed]: "+evt.toString());
            reportClick(renvoLix_2.this,evt.getSource(),evt.toString());
        }
        public void mouseClicked(MouseEvent evt){
            System.out.println("clickEvent [mouseClicked]: "+evt.toString());
            reportClick(renvoLix_2.this,evt.getSource(),evt.toString());
        }
    }
    
    /**
     * Opens the frame at the first puzzle for the given applet, as the launch-button branch of
     * hitStdButton does.
     */
    static void reportClick(renvoLix_2 pp, Object src, String msg) {
        if (src==pp.btnApplet) {
            if (pp.puzzFrame==null || !pp.puzzFrameVisible) {
                pp.puzzNo=0;
                pp.refreshFrame();
        }
    }
    }
    
    private class ppMenuItem extends MenuItem {
        public ppMenuItem(String strLab) {
            super(strLab);
        }
        /**
         * Every event is logged and then passed on to MenuItem's normal processing.
         */
        protected void processEvent(AWTEvent evt){
            System.out.println("processEvent CALLED!");
            
            super.processEvent(evt);
        }
    }

}
