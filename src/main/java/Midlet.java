/*
 * Starts the editor: a menu form with create and open items, each opening a second form with a
 * size digit and a map name. Pressing OK there builds an EditorCanvas in mode 0 (blank) or 1
 * (load) and shows it. Both second forms reuse the same two TextFields, and commands are told
 * apart by reference.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements CommandListener, ItemCommandListener {
	
	public Form form;
	public Display disp;	
	public TextField nazv;	
	public TextField razmer;	
	
		
	public EditorCanvas canv;

	/**
	 * Four separate OK commands with the same label, so the handlers can tell by reference which
	 * screen fired.
	 */
	public Command nextOK = new Command("OK", Command.OK, 0);
	public Command nextOK2 = new Command("OK", Command.OK, 0);
	public Command createOK = new Command("OK",Command.OK,0); 
	public Command openOK= new Command("OK",Command.OK,0);
	
	/**
	 * Starting text for the fields; null leaves them empty.
	 */
	public String name;
	public String size;
	
	public void startApp(){
		
		form = new Form("Editor");	
		
		StringItem novoe = new StringItem("", "Cоздать карту");   
		// Selecting the item fires its default command through commandAction(Command, Item).
		novoe.setDefaultCommand(nextOK);
		novoe.setItemCommandListener(this);	
		form.append(novoe);

		StringItem nachalo = new StringItem("", "Открыть карту");
		nachalo.setDefaultCommand(nextOK2);
		nachalo.setItemCommandListener(this);	
		form.append(nachalo);

		disp = Display.getDisplay(this);
		form.setCommandListener(this);
		
		// The map name, up to 20 characters, becomes part of the file name.
		nazv= new TextField("Название карты", name, 20,TextField.ANY);
		// Max size 1 with TextField.NUMERIC allows a single digit, which EditorCanvas
		// reads as size code 1, 2 or 3.
		razmer = new TextField("Размер карты", size, 1,TextField.NUMERIC);		
 
		disp.setCurrent(form);
	}

	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {}

	/**
	 * Handles OK on the two second forms.
	 */
	public void commandAction(Command c, Displayable d) {		
		// Only the size codes 1, 2 and 3 open the editor; an empty field or another digit keeps the form.
		if(razmer.size()!=1 || "123".indexOf(razmer.getString())<0){return;}
		if(c == createOK){
			
			// 0 asks for a blank map.
			canv = new EditorCanvas(0,nazv.getString(),Integer.parseInt(razmer.getString()));
			disp.setCurrent(canv);		
			
			}			
		
	if(c == openOK){
			
			canv = new EditorCanvas(1,nazv.getString(),Integer.parseInt(razmer.getString()));
			disp.setCurrent(canv);		
			
			}				
			
	}

	/**
	 * Handles the menu items, building a fresh second form each time.
	 */
	public void commandAction(Command c, Item i) {

		if(c == nextOK){
		
			Form novoei = new Form("Создать карту"); 			
			novoei.addCommand(createOK);	
			novoei.append("(1-40х40;2-40х60;3-60х60)");			
			novoei.append(razmer);				
			novoei.append(nazv);			
			novoei.setCommandListener(this);

			disp.setCurrent(novoei);
			
		}

		if(c == nextOK2){
		
			Form novoei2 = new Form("Открыть карту"); 			
			novoei2.addCommand(openOK);	
			novoei2.append("(1-40х40;2-40х60;3-60х60)");			
			novoei2.append(razmer);				
			novoei2.append(nazv);			
			novoei2.setCommandListener(this);

			disp.setCurrent(novoei2);
			
		}

	
	}


}
