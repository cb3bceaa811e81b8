package com.velvino.jasiohost;

import java.applet.Applet;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import netscape.javascript.JSObject;

/**
 * Applet that receives MIDI key events, plays them from per-note attack and loop samples through
 * an ASIO driver, reports keys to the page's JavaScript, and records them into a five-track MIDI
 * sequence that is saved and posted. The isBass1 argument marks the key kind: 0 treble, 1 bass, 2
 * chord.
 */
public class ExampleHost extends Applet implements AsioDriverListener {

	private static final long serialVersionUID = 1L;

	private AsioDriver asioDriver;


	private Set<AsioChannel> activeChannels;

	    private int sampleIndex;
	    private int bufferSize;
	    private double sampleRate;
	    private float output[];

	    // El siguiente enlace se necesito para poder llamar luego a funciones de JavaScript desde Java.
	    private JSObject win;

	    int numGrabaciones=0;

	    // Manejo acorde Sol bajo.
	    int[] acorSol ={51,49,36,40,41,43,45,46,48,50,53,52,57,55,60,58,65,62,69,64,42,44,31,35,36,38,40,
	    		41,43,45,48,47,52,50,55,53,60,57,64,59,67,62,37,39,31,33,35,36,38,40,43,42,47,45,50,48,55,52,59,54,62,57};
	    /**
	     * Treble keys are read at acorSol[note-24], so treble input must lie in 24..85. Bass keys
	     * are read at acorSolBajos[note-48], so bass input must lie in 48..59. The looked-up note
	     * (plus 24 for treble) plus pitch then indexes loops and attacks.
	     */
	    int[] acorSolBajos={55,50,48,55,53,48,52,57,57,50,58,58};
	    //Identificacion de subconjuntos para acordes:
	    int[] refBajoAcordes= {145,137,290,274,580,548,1160,1096,2320,2192,4609,4353};
	    // Notas (en bits) que suenan para cada subconjunto de refBajoAcordes.
	    int[] nuevoAcorde={2180,580,145,10244,4609,145,2320,16401,16402,548,32804,32804};

	    //Es key para nueva traduccion: bit -> nota
	    int[] bitToNote={48,49,50,51,52,53,54,55,56,57,58,59,41,43,45,46};
	    // Tabla de conversion: combinacion de bits del acorde -> notas
	    int[][] convert=new int[65536][6];
	    /**
	     * Bit mask of the chord keys now held, built with noteToBit. It indexes convert, which has
	     * one row per 16-bit mask.
	     */
	    int acorNotesOn=0;

	    // =============================== Declaracion parametros principales ==========================================
	    // 			El numero de notas tiene que ser igual (si puede ser mas ) a los elementos de los arrays que se encargan
	    // de marcar las notas especiales.
	    private static final int NUM_NOTES = 120;
	    private static final float VOL=2.0f; 	//Volumen general.
	    private static final float BASS_VOL=(float) (VOL*0.3); //Relacion de volumen entre bajos y el resto
	    private static final float MIN_VOL=(float) 0.00003;	//Minimo de volumen para cortar la nota.

	    // Controlan el tempo en el que se mueve el programa.
		private static long BPM = 130L;

		/**
		 * Semitone offset added to every sounding note before it indexes the sample arrays. It
		 * also serves as the empty-slot marker in acorde.
		 */
		private int pitch=3;
		//Variables de manejo de las notas;
	    private int[] notesOn = new int[NUM_NOTES];	// informa de que notas estan sonando en ese instante
	    /**
	     * Key number as received, which is what gets recorded; 0 means no NOTE_OFF is owed for
	     * this voice. notesOn holds the mapped note that indexes the samples, with 0 meaning a
	     * free voice.
	     */
	    private int[] notaAOn = new int[NUM_NOTES];	// nota original (antes de transformarla) que esta sonando
	    /**
	     * -1 when the voice is free, 0 treble, 1 bass, 2 chord.
	     */
	    private int[] isBass = new int[NUM_NOTES]; // informa si la nota pertenece al bajo o no
	    // Decay (porcentaje de reduccion del sonido despues de dejar de emitirse) (1= 100%, 0=0%)
	    private float[] curDecay= new float[NUM_NOTES];
	    /**
	     * Position inside the attack sample while inAttack is true, otherwise inside the loop
	     * sample.
	     */
	    private int[] noteIndex=new int[NUM_NOTES];
	    private boolean[] inAttack=new boolean[NUM_NOTES];

	    // Estas es el acceso a los arrays de los sonidos.
	    // Para un acceso inmediato la primera dimension debe identificar al sonido utilizando la nota concreta del mismo.
	    private float[][] loops = new float[128][40000];
	    /**
	     * Rows 29..97 are replaced in init by samples of exact length. The other rows stay 40000
	     * zeros and play silence.
	     */
	    private float[][] attacks = new float[128][40000];

	    private float[] bTrack;
	    private int bTrackIndex=0;
	    private double bTrackIndex2=0;

	    // Notas soltadas que se estan apagando.
	    private boolean[] released = new boolean[NUM_NOTES];
	    private boolean[] pending = new boolean[NUM_NOTES];

	    // Acorde de bajos actual
	    private int[] acorde=new int[6];
	    /**
	     * Chord keys as pressed, with 0 marking a free slot. acorde holds the notes that actually
	     * sound, with pitch marking an empty slot.
	     */
	    private int[] acordeAntes=new int[6];
	    private int posAcorde=0;
	    //=====================================Declaracion de las variables relacionadas con MIDI===================
	    final AsioDriverListener host = this;
	    //Variables relacionadas con la creacion de un archivo MIDI

	    private int numAcorNotesOn; //Suma elementos acordNotesOn
	    private boolean isRecording;
	    //Variable para almacenar todas las secuencias
	    private Sequence seq;
	    // Copia de la secuencia, usada para deshacer la ultima grabacion
	    private Sequence seqF;
	    private Track trackTreble;			//Pista que contiene notas de treble.
	    private Track trackBajos;
	    private Track trackBajosAcor;
	    private Track info1;			//Pista con el cambio de instrumento (evento 192).
	    private Track info2;			//Pista con el cambio de instrumento (evento 192).
	    private long tickOffset;
	    private long startTime;
	    private long totalTime=0;
	    private long currentTime;
	    private boolean isPaused=false;

	    final JButton buttonStart = new JButton("Start");
	    static boolean noteOn=false;
	    //Button to start recording
	    final JButton recording = new JButton("Start Recording");
	    final JButton pauseRecording=new JButton("Pause Recording");

	    private float volumeBTrack=1.0f;

	@Override
	    public void init() {

			// noteOn and noteOff call into the page's JavaScript through win, so it must be set
			// before any key arrives.
			win = JSObject.getWindow(this);

			activeChannels = new HashSet<AsioChannel>();

			for (int i = 0; i < acordeAntes.length; i++) {
				acordeAntes[i] = acorde[i] = 0;
			}

			isRecording = false;
			createNewSeq();

			final JComboBox comboBox = new JComboBox(AsioDriver.getDriverNames().toArray());
	        JButton buttonUndoLastRecording = new JButton("Stop");
	        JButton buttonControlPanel = new JButton("Control Panel");
	        for (int i=0; i<notesOn.length; i++){
	        	notesOn[i]=0;
	        	notaAOn[i]=0;
	        	released[i] = false;
	        	pending[i] = false;
	        	curDecay[i] = 1.0f;
	        	isBass[i] = -1;
	        	noteIndex[i] = 0;
	        	inAttack[i] = true;
	        }

	        int test;
	        int num;
	        int posA;
	        // Inicializamos a 0 la tabla de conversion.
	        for(int i=0;i<4610;i++)
	        	for(int j=0;j<6;j++)
	        		convert[i][j]=0;
	        // Fills convert. For each entry, the set bits of nuevoAcorde[i] become notes through
	        // bitToNote, lowest bit first, and are stored in the row for refBajoAcordes[i]. For
	        // example, nuevoAcorde[2] = 145 has bits 0, 4 and 7 set, so convert[290] becomes 48,
	        // 52, 55.
	        for(int i=0; i<nuevoAcorde.length; i++) {
	        	posA=0;
				// add la presencia de la nota.
				for (int y = 0; y <16; y++) {
					test=1<<y;
					if ((nuevoAcorde[i]&(test)) == test){
						num=bitToNote[y];
						convert[refBajoAcordes[i]][posA]=num;
						posA++;
						// A row never holds more than three notes. Columns 3 to 5 stay 0, and so
						// do the rows for masks not listed.
						if(posA==3){
							posA=0;
							break;
						}
					}
				}
			}

	        // Each note loads "<i>a.wav" as its attack and "<i>l.wav" as its loop.
	        for (int i = 29; i <= 97; i++) {
	        	// Parte Atacque
	        	// LEO AUDIO BINARIO
	        	String name = "C:/samples.example/";
	        	name = name + Integer.toString(i);
	        	name = name + "a.wav";
	        	byte[] abData = getBytes(name);


				// Data is read as 16-bit little-endian samples; dividing by 32768 maps them into
				// -1..1.
				ShortBuffer sbuf =
				        ByteBuffer.wrap(abData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
				short[] audioShorts = new short[abData.length / 2];
				sbuf.get(audioShorts);

				attacks[i] = new float[audioShorts.length];
				for (int j = 0; j < audioShorts.length; j++) {

					(attacks[i][j]) += (audioShorts[j] / 32768.0f);

				}

				// Parte sustaind
				name = "C:/samples.example/";
				name = name + Integer.toString(i);
	        	name = name + "l.wav";
	        	abData = getBytes(name);

	        	sbuf =	        ByteBuffer.wrap(abData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
	        	audioShorts = new short[abData.length / 2];
				sbuf.get(audioShorts);

				loops[i] = new float[audioShorts.length];
				for (int j = 0; j < audioShorts.length; j++) {

					(loops[i][j]) += (audioShorts[j] / 32768.0f);

				}


			}

	        buttonStart.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent event) {
					if (isRecording)
						undoRecording();
					// The driver is started only once; later presses only discard the recording in
					// progress.
					if (asioDriver == null)
				        startAsioDriver();
	            }
	        });
	        buttonUndoLastRecording.setText("undo last recording");
	        buttonUndoLastRecording.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent event) {
					undoLastRecording();
	            }
	        });
	        buttonControlPanel.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent event) {
	            	openControlPanel();
	            }
	        });

	        recording.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent arg0) {
					// Si es la primera vez que apreto el boton,empiezo grabando
					if (recording.getText()=="Start Recording") {
						recording.setText("Stop Recording");
						startRecording();
					} else {
						recording.setText("Start Recording");
						stopRecording();
					}

				}
			});
	        pauseRecording.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent arg0) {

					pauseRecording();

				}
			});

	        JPanel panel = new JPanel();
	        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

	        add(comboBox);
	        panel.add(buttonStart);
	        panel.add(buttonUndoLastRecording);
	        panel.add(recording);
	        panel.add(pauseRecording);
	        add(panel);
	        setSize(240, 85);
	        setVisible(true);

	        // Espero un segundo a la carga del applet
	        try {
				// Waits one second after building the interface before scanning MIDI devices and
				// calling JavaScript.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

	       // Aqui se supone que conectamos con el acordeon FR-18 (diatonic)

	      MidiDevice.Info[] devices=MidiSystem.getMidiDeviceInfo();
	        if(devices.length!=0) {
	        	for (MidiDevice.Info dev: devices){
	        		System.out.println(dev);
			        try{
			        	// Seleccionar nombre adecuado para cada instalacion.
			        	if(dev.toString().equals("FR-18 diatonic")) {
			        		// Only the first device whose name matches exactly is opened, and its
			        		// transmitter feeds MyReceiver. An unavailable device is logged and
			        		// the scan continues.
			        		MidiDevice device =
			        				MidiSystem.getMidiDevice(dev);
			                device.open();
			                // Conectar el transmisor del dispositivo con nuestro receptor
			                device.getTransmitter().setReceiver(new MyReceiver(this,device.getDeviceInfo().toString(),device));
			                break;

						}
					}catch(MidiUnavailableException e){
			        	System.out.println("fallo con "+dev.toString());
			            e.printStackTrace();
					}
				}
	        } else {
	            System.out.println("No MIDI devices found");
	        }
    	//  Llamada al JavaScript
        	win.call("activate", null);

	    }


	// AQUI EMPIEZAN TODAS LAS FUNCIONES DE HOST

	public void openControlPanel(){
			// Relies on the order of AsioDriverState: any state at or past INITIALIZED allows the
			// control panel.
			if (asioDriver != null && asioDriver.getCurrentState().ordinal() >= AsioDriverState.INITIALIZED.ordinal())
				asioDriver.openControlPanel();
		}

	    public void pauseRecording(){
	    	if(isRecording){
	    		if(isPaused){	//Quiere reanudar grabacion

	    			isPaused=false;
	    			pauseRecording.setText("Pause Recording");
	    			// Resetting startTime keeps the pause gap out of the timing; elapsed time
	    			// resumes from totalTime.
	    			startTime=System.currentTimeMillis();
	    			currentTime=System.currentTimeMillis();

	    			//Empezar en plena grabacion. Añadimos las notas que estuvieran sonando en instante de PauseRecording.
	    			for(int i=0;i<notaAOn.length;i++){
    	    			if(notaAOn[i]!=0){
			        		//añadir nota
			        		addMidiEvent(ShortMessage.NOTE_ON, notaAOn[i], isBass[i],127);
					    }
	    			}
	    		}else{	//Quiere pausar grabacion
	    			System.out.println();
	    			// Pausing banks the time recorded so far into totalTime. Setting currentTime
	    			// to startTime makes the closing events below land exactly at that banked
	    			// time.
	    			totalTime+=System.currentTimeMillis()-startTime;
	    			pauseRecording.setText("Resume Recording");
	    			//Cierro instantaneamente todo lo que sonaba
	    			currentTime=startTime;
	    			// Every sounding note gets a NOTE_OFF. Its notaAOn is kept, so a key still held
	    			// at resume gets its NOTE_ON again there.
	    			for(int i=0;i<notaAOn.length;i++){
    	    			if(notaAOn[i]!=0){
			        		addMidiEvent(ShortMessage.NOTE_OFF, notaAOn[i], isBass[i],127);
					    }
	    			}
					// Añade el evento largo.
					addMidiEvent(ShortMessage.NOTE_OFF, 60, 0,0);
			        //Copia de la secuencia para poder deshacer.
					seqF=cloneSeq(seq);
	    			// The snapshot above is taken after the closing events, so undo returns to
	    			// this paused point.
	    			isPaused=true;

	    		}
	    	}
	    }
	    /**
	     * stop the ASIO driver and release loaded resources
	     */
	    public void stopAsioDriver()
	    {
	        if (asioDriver != null)
	        {



	            asioDriver.shutdownAndUnloadDriver();
	            activeChannels.clear();
	            // Setting asioDriver to null lets startAsioDriver run again from the Start button.
	            asioDriver = null;
	        }
	    }

	    /**
	     * starts the ASIO driver
	     */
	    public void startAsioDriver()
	    {
	    	buttonStart.setText("undo Recording");
	        asioDriver = AsioDriver.getDriver("ASIO4ALL v2");
	        // The listener is added before start so bufferSwitch callbacks reach this host.
	        asioDriver.addAsioDriverListener(host);
	        activeChannels.add(asioDriver.getChannelOutput(0));
	        activeChannels.add(asioDriver.getChannelOutput(1));

	        sampleIndex=0;

	        bufferSize = asioDriver.getBufferPreferredSize();
	        sampleRate = asioDriver.getSampleRate();

	        // output is sized before start because bufferSwitch fills exactly this many samples.
	        output = new float[bufferSize];
	        asioDriver.createBuffers(activeChannels);

	        asioDriver.start();


	    }

	    private int selectedInstrument=21;

	    //Devuelve una copia de la secuencia dada
		private Sequence cloneSeq(Sequence source) {
			Sequence copy=null;
			try {
				copy=new Sequence(Sequence.PPQ,100);
			} catch (InvalidMidiDataException e2) {
				e2.printStackTrace();
			}
			// Tracks are read by position, so the source must hold the five tracks in the order
			// createNewSeq makes them: info1, info2, treble, bass, chord.
			Track[] tracks=source.getTracks().clone();
			Track t0=copy.createTrack();
			Track t1=copy.createTrack();
			Track t2=copy.createTrack();
			Track t3=copy.createTrack();
			Track t4=copy.createTrack();
			// One ShortMessage is shared by the five program-change events. It uses the current
			// selectedInstrument, so after changeSelectedInstrument the copy's instrument can
			// differ from the source's.
			ShortMessage sm=new ShortMessage();
			try {
				sm.setMessage(ShortMessage.PROGRAM_CHANGE, 0, selectedInstrument, 0);
				t0.add(new MidiEvent(sm, 0));
				t1.add(new MidiEvent(sm, 0));
				t2.add(new MidiEvent(sm, 0));
				t3.add(new MidiEvent(sm, 0));
				t4.add(new MidiEvent(sm, 0));
			} catch (InvalidMidiDataException e) {
				e.printStackTrace();
			}
			// Events are added by reference, so the copy and the source share the same MidiEvent
			// objects.
			for (int j = 0; j <tracks[0].size(); j++)
				t0.add(tracks[0].get(j));
			for (int j = 0; j <tracks[1].size(); j++)
				t1.add(tracks[1].get(j));
			for (int j = 0; j <tracks[2].size(); j++)
				t2.add(tracks[2].get(j));
			for (int j = 0; j <tracks[3].size(); j++)
				t3.add(tracks[3].get(j));
			for (int j = 0; j <tracks[4].size(); j++)
				t4.add(tracks[4].get(j));

			return copy;
		}

		//Creates a new seq and instruments in each track
		private void createNewSeq(){

			// Resets totalTime so the new take starts at tick 0.
			totalTime=0;

			try {
				seq=new Sequence(Sequence.PPQ,100);
			} catch (InvalidMidiDataException e2) {
				e2.printStackTrace();
			}
			//Create the savetracks
			info1 = seq.createTrack();
			// cloneSeq and undoLastRecording rely on this track order by index.
			info2 = seq.createTrack();
			trackTreble = seq.createTrack();
			trackBajos = seq.createTrack();
			trackBajosAcor = seq.createTrack();
			setInstrument(selectedInstrument);
		}

		private void changeSelectedInstrument(int ins){
			// Takes effect only for sequences made later by createNewSeq or cloneSeq; existing
			// tracks keep their program change.
			selectedInstrument=ins;
		}

		//Añadir nota just on the right track with the actually time difference
		private void addMidiEvent(int message, int note, int isBass1 ,int volume){

			//Calculate the time of the note according to the BPM
			long tick=((currentTime-startTime+totalTime)*BPM)/600;

	        // The tick above turns elapsed milliseconds into ticks at 100 ticks per quarter note.
	        // A quarter lasts 60000/BPM ms, so ticks = ms*BPM/600. For example, 1000 ms at 130 BPM
	        // gives 216 ticks (216.67 truncated). totalTime adds the time recorded before the last
	        // pause.
	        ShortMessage smg = new ShortMessage();

	        try {
	        	// This three-argument form sends on channel 0. The velocity argument also carries
	        	// the chord size: 127, 125 or 126.
	        	smg.setMessage( message, note, volume);
	        } catch (InvalidMidiDataException e) {
	        	e.printStackTrace();
	        }
	        MidiEvent ev=new MidiEvent(smg, tick);
	        ev.setTick(tick);
	        // Chord events (2) go to the chord track, bass events (1) to the bass track, and
	        // anything else, including -1, to treble.
	        if(isBass1==2)
	        	trackBajosAcor.add(ev);
	        else if (isBass1==1)
				trackBajos.add(ev);
			else
	        	trackTreble.add(ev);
		}



		//Set the representing instrument in each track
		private void setInstrument(int instrument){
			ShortMessage sm=new ShortMessage();
			try {
				sm.setMessage(ShortMessage.PROGRAM_CHANGE, 0, instrument, 0);
				info1.add(new MidiEvent(sm, 0));
				info2.add(new MidiEvent(sm, 0));
				trackTreble.add(new MidiEvent(sm, 0));
				trackBajos.add(new MidiEvent(sm, 0));
				trackBajosAcor.add(new MidiEvent(sm, 0));
			} catch (InvalidMidiDataException e) {
				e.printStackTrace();
			}
		}

		/**
	     * starts the recording of a new memory stave
	     */

	    public void startRecording(){
			isRecording=true;	//El programa esta grabando.
			isPaused=false;		//Empezamos por defecto, la grabación sera continua.
			// Marks time 0 and takes the snapshot before any event, so undo removes the whole
			// take. Notes already held are recorded as starting now.
			startTime=System.currentTimeMillis();
			currentTime=System.currentTimeMillis();
			//Primer clonado de seq
			seqF=cloneSeq(seq);
			//Recorro todas las notas que esten sonando y las añado.
	    	for(int i=0;i<notaAOn.length;i++){
	    		if(notaAOn[i]!=0){
            		//añadir nota
            		addMidiEvent(ShortMessage.NOTE_ON, notaAOn[i], isBass[i],127);
			    }
				}
		}

	    /**
	     * stops the recording, saves it as a MIDI file and uploads it
	     */
	    public void stopRecording(){
	    	System.out.println(" hello lino ");
	    	pauseRecording.setText("Pause Recording");
	    	//Compruebo en que instante se ha parado
	    	if(isPaused)
	    		currentTime=startTime;
	    	else
	    		currentTime=System.currentTimeMillis();

		 	// Notes still held are closed at the stop time, or at the pause time if paused.
		 	// notaAOn is left unchanged here.
		 	if (isRecording){
			//Cierro instantaneamente todo lo que sonaba
				for(int i=0;i<notaAOn.length;i++){
	    			if(notaAOn[i]!=0){
							addMidiEvent(ShortMessage.NOTE_OFF, notaAOn[i], isBass[i],127);
						    }
	    				}
				}

	        isRecording=false;
	        isPaused = false;

	        //Salvar seq con todo y pistas en MIDI
	        String name="../";
	        name=name+numGrabaciones;
	        // The counter advances even if writing fails.
	        numGrabaciones++;
	        name=name+".mid";

	        File midiFile=new File(name);
			try {
				//Añade el evento largo.
				addMidiEvent(ShortMessage.NOTE_ON, 60, 0,0);
				// The zero-velocity note 60, switched on and off at the stop time, makes the
				// treble track reach the moment recording stopped.
				addMidiEvent(ShortMessage.NOTE_OFF, 60, 0,0);
				//Fijamos la secuencia correcta
				seqF=cloneSeq(seq);
				System.out.println(" todo en orden ");
				MidiSystem.write(seqF, 1, midiFile);
				System.out.println(" mono ");

				uploadFile(name);

				// Reached only when writing and upload succeed. After an IOException the recorded
				// sequence is kept.
				createNewSeq();


			} catch (IOException e) {
				System.out.println(" fallo colo en midi write  ");
				e.printStackTrace();
			}

	    }

	    /**
	     * Upload a file to the server
	     *
	     */
	    private void uploadFile(String name) throws MalformedURLException, IOException {

	    	System.out.println("entro en el metodo");
	    	String response="";
	    	String serverResponse = "";
				//Inicializar el httpConnection and Stream
				HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL("http://localhost:8080/aprende/midis/upload_file.php").openConnection();
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setRequestMethod("POST");
                OutputStream outputStream = httpUrlConnection.getOutputStream();
                BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(name));

                int totalBytes = fileInputStream.available();

                for (int i=0; i<totalBytes; i++)
                {
                    outputStream.write(fileInputStream.read());
                }
                fileInputStream.close();

		           outputStream.close();


		            BufferedReader in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
     		            while ((response = in.readLine()) != null) {
		                  serverResponse += response;
		               }

		                in.close();
		                System.out.println("end");
		                System.out.println("hello lino");

	    }

	    /**
	     * Undo all the saved stuff after last recording.
	     */

	    public void undoRecording(){
	    	// Discards the whole sequence, not just the last take.
	    	pauseRecording.setText("Pause Recording");
        	recording.setText("Start Recording");
            isPaused=false;
            isRecording=false;
            createNewSeq();
	    }




	    public void clearTrack(Track t){
	    	while (t.size()!=0){
	    		t.remove(t.get(0));
	    	}
	    }


	    public void undoLastRecording(){

	    	// seqF is set by startRecording, pauseRecording and stopRecording, and stays null
	    	// until one of them runs: before that there is nothing to undo. The current tracks
	    	// are emptied and refilled from the snapshot, then the take is left paused so
	    	// recording can resume from there.
	    	if(seqF==null) return;
	    	Track[] tracks=seqF.getTracks();
			//Borramos todo lo recogido en las pistas previas
	    	clearTrack(info1);
	    	clearTrack(info2);
	    	clearTrack(trackTreble);
	    	clearTrack(trackBajos);
	    	clearTrack(trackBajosAcor);

			//Recuperamos los eventos de la copia
			for (int j = 0; j <tracks[0].size(); j++)
				info1.add(tracks[0].get(j));
			for (int j = 0; j <tracks[1].size(); j++)
				info2.add(tracks[1].get(j));
			for (int j = 0; j <tracks[2].size(); j++)
				trackTreble.add(tracks[2].get(j));
			for (int j = 0; j <tracks[3].size(); j++)
				trackBajos.add(tracks[3].get(j));
			for (int j = 0; j <tracks[4].size(); j++)
				trackBajosAcor.add(tracks[4].get(j));

			//Simplemente hemos puesto en pausa, con lo que se puede recuperar facilmente para la proxima
        	isPaused=true;
        	pauseRecording.setText("Resume Recording");

	    }

	    //Metodo para leer los bytes de un archivo de audio
	    private byte[] getBytes(String fileName) {

			File soundFile = new File(fileName);
			AudioInputStream audioInputStream = null;
	        try {
				audioInputStream = AudioSystem.getAudioInputStream(soundFile);
			} catch (UnsupportedAudioFileException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Two bytes per frame, which fits only mono 16-bit files.
			int BUFFER_SIZE=(int) audioInputStream.getFrameLength()*2;

			byte[] abData = new byte[BUFFER_SIZE];
	        try {
					audioInputStream.read(abData, 0, abData.length);
					audioInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}


	        return abData;
		}

	    public void noteOn(int note, int isBass1){
			Integer[] arg=new Integer[1];
	    	// Avisar al JavaScript de la nota pulsada.
			if (isBass1==0){
				arg[0]=note;
				win.call("noteOnT",arg);
			} else if(isBass1==1){
				// Maps a bass key to the index sent to JavaScript: with n = note-48, index = n +
				// 2*(n/2+1). So 48 gives 2, 49 gives 3, 50 gives 6 and 51 gives 7; pairs step by
				// four.
				int note2 = note-48+2*(((note-48)/2)+1);
				arg[0]=note2;
				win.call("noteOnB", arg);
			}

	    	currentTime=System.currentTimeMillis();	// Guardo el instante en curso
	    	int notaAntes=note; //Almaceno la nota antes de transformarla
	    	//Seleccionar nota.
	    	if (isBass1==0) {
				note=acorSol[note-24]+24;
			}else if(isBass1==1){
				note=acorSolBajos[note-48];
			}else if(isBass1==2){
				acorNotesOn+=noteToBit(note);
				// Se almacenan las nuevas notas del acorde para conocer que notas hay disponibles.
				for(int i=0;i<acordeAntes.length;i++){
					if(acordeAntes[i]==0){
						acordeAntes[i]=note;
						break;
					}
				}
				// Must stay in step with acorNotesOn and acordeAntes; noteOff updates all three as
				// well.
				numAcorNotesOn++;
				// A chord sounds only when the count of held chord keys reaches 3, 5 or 6. The
				// voices of the old chord are released first, then acorde is rebuilt from convert.
				if(numAcorNotesOn==3 || numAcorNotesOn==6 || numAcorNotesOn==5) {
					//Corto las notas que sonaban y paso a las nuevas.
					noteOffAux(note+pitch,isBass1,notaAntes);
					// Preparar el acorde correspondiente.
					acorde[0] = convert[acorNotesOn][0]+pitch;
					// Empty convert entries become exactly pitch, which noteOnAux and noteOffAux
					// treat as an unused slot. A mask that has no row gives a chord that plays
					// nothing.
					acorde[1] = convert[acorNotesOn][1]+pitch;
					acorde[2] = convert[acorNotesOn][2]+pitch;
					acorde[3] = convert[acorNotesOn][3]+pitch;
					acorde[4] = convert[acorNotesOn][4]+pitch;
					acorde[5] = convert[acorNotesOn][5]+pitch;
					noteOnAux(note+pitch,isBass1,notaAntes);
				}
				return; //En este caso ha terminado lo que habia que hacer.
			}
			noteOnAux(note+pitch,isBass1,notaAntes);

	    }

		private synchronized void noteOnAux(int note,int isBass1,int notaAntes){
			int numNotes=0;
			for(int i=0; i<acorde.length; i++ )
				if(acorde[i]!=pitch)
					numNotes++;
			if (isBass1==2){
				int posA=0;
				ArrayList<Integer> notasAux=new ArrayList<>();
				for(int i = 0 ;i<notesOn.length;i++){
					if(acorde[posA]==pitch||acordeAntes[posA]==0) break;
					if (notesOn[i] == 0){
						pending[i] = false;
						notesOn[i] = acorde[posA];
						// The recorded note is the key pressed, taken from acordeAntes, while the
						// voice sounds the mapped acorde note.
						notaAOn[i]=acordeAntes[posA];
						//Si esta apretado el RECORD!!!
						if(isRecording&&!isPaused){
							if(numNotes==3){
								addMidiEvent(ShortMessage.NOTE_ON, acordeAntes[posA], isBass1, 127);
								notasAux.add(acordeAntes[posA]);
								if(posA==2) {
									int toRef1=noteToBit(notasAux.get(0));
									int toRef2=noteToBit(notasAux.get(1));
									int toRef3=noteToBit(notasAux.get(2));
									int ref=toRef1+toRef2+toRef3;
									int pos=-1;
									for (int j=0; j<refBajoAcordes.length; j++){
										if(ref==refBajoAcordes[j]){
											pos=j;
											break;
										}
									}
									if(pos==-1) {
										i++;
										continue;
									}
									// Maps the chord's position in refBajoAcordes to the
									// JavaScript index: 0 gives 0, 1 gives 1, 2 gives 4, 3 gives
									// 5.
									int note2 = pos+(pos/2)*2;
									Integer[] arg=new Integer[2];
									arg[0]=note2;
									win.call("noteOnB",arg);
								}
							} else if(numNotes==5){
								addMidiEvent(ShortMessage.NOTE_ON, acordeAntes[posA], isBass1, 125);
							} else if(numNotes==6){
								addMidiEvent(ShortMessage.NOTE_ON, acordeAntes[posA], isBass1, 126);
							}
						}
						inAttack[i] = true;
						noteIndex[i] = 0;
						released[i] = false;
						curDecay[i] = 1.0f;
						isBass[i] = isBass1;
						posA++;
						if(posA==6) return;
					}

				}
				return;
			}
			// Takes the first free voice. If all NUM_NOTES voices are busy, the note is dropped
			// with no sound and no recording.
			for (int i = 0; i < notesOn.length; i++) {
				if (notesOn[i] == 0) {
					pending[i] = false;
					notesOn[i] = note;
					notaAOn[i]=notaAntes;
					//Si esta apretado el RECORD!!!
					if(isRecording&&!isPaused)
						addMidiEvent(ShortMessage.NOTE_ON, notaAntes, isBass1, 127);
					inAttack[i] = true;
					noteIndex[i] = 0;
					released[i] = false;
					curDecay[i] = 1.0f;
					isBass[i] = isBass1;
					break;
				}
			}
		}

		/**
		 * Inverse of bitToNote. Keys 48..59 map to bits 0..11 (48 gives 1, 59 gives 2048), and 41,
		 * 43, 45, 46 map to bits 12..15.
		 */
		private int noteToBit(int note) {
			if (note==41||note==43||note==45||note==46){
				if(note==41){
					return 4096;
				}else if(note==43){
					return 8192;
				}else if(note==45){
					return 16384;
				}else
					return 32768;
			}
			note=note-48;
			return 1<<note;
		}

		public void noteOff(int note, int isBass1){

			Integer[] arg=new Integer[1];
			if (isBass1==0){
				arg[0]=note;
				win.call("noteOffT",arg);
			} else if(isBass1==1){
				int note2 = note-48+2*(((note-48)/2)+1);
				arg[0]=note2;
				win.call("noteOffB",arg);
			}// Cerrar las abiertas y abir las nuevas.
			this.currentTime=System.currentTimeMillis();
	    	int notaAntes=note;
			if (isBass1==0) {
				note=acorSol[note-24]+24;
			}else if(isBass1==1){
				note=acorSolBajos[note-48];
			}else if(isBass1==2){
				// The whole current chord is released first. If the keys still held number 3, 5 or
				// 6, a new chord is built from them.
				noteOffAux(note+pitch,isBass1,notaAntes);
				acorNotesOn-=noteToBit(note);
				//Suprimo notas almacenadas
				for(int i=0;i<acordeAntes.length;i++){
					if(acordeAntes[i]==note){
						// The keys after it move down one slot, so the held keys stay together
						// from slot 0, where noteOnAux and noteOffAux read them.
						System.arraycopy(acordeAntes, i+1, acordeAntes, i, acordeAntes.length-i-1);
						acordeAntes[acordeAntes.length-1]=0;
					}
				}
				numAcorNotesOn--;
				if(numAcorNotesOn==3||numAcorNotesOn==6||numAcorNotesOn==5){

					// Preparar el acorde con las notas que siguen apretadas
					acorde[0]=convert[acorNotesOn][0]+pitch;
					acorde[1]=convert[acorNotesOn][1]+pitch;
					acorde[2]=convert[acorNotesOn][2]+pitch;
					acorde[3]=convert[acorNotesOn][3]+pitch;
					acorde[4]=convert[acorNotesOn][4]+pitch;
					acorde[5]=convert[acorNotesOn][5]+pitch;
					noteOnAux(note+pitch,isBass1,notaAntes);
				}return;
			}
			noteOffAux(note+pitch,isBass1,notaAntes);
		}

		private synchronized void noteOffAux(int note, int isBass1,int notaAntes){
			int numNotes=0;
			for(int i=0; i<acorde.length; i++ )
				if(acorde[i]!=pitch)
					numNotes++;
			if (isBass1==2){
				int posA=0;
				ArrayList<Integer> notasAux=new ArrayList<>();
				for (int i = 0; i < notesOn.length; i++) {
					if(acorde[posA]==pitch||acordeAntes[posA]==0) break;
					if (notesOn[i] == acorde[posA] && !released[i] && isBass[i] == isBass1) {
						pending[i] = false;
						// Only notes with an open NOTE_ON get a NOTE_OFF; a key held through a
						// pause had its NOTE_ON again at resume.
						if(isRecording&&!isPaused&&notaAOn[i]!=0){
							if(numNotes==3) {
								addMidiEvent(ShortMessage.NOTE_OFF, acordeAntes[posA], isBass1, 127);
								notasAux.add(acordeAntes[posA]);
								if(posA==2) {
									int toRef1=noteToBit(notasAux.get(0));
									int toRef2=noteToBit(notasAux.get(1));
									int toRef3=noteToBit(notasAux.get(2));
									int ref=toRef1+toRef2+toRef3;
									int pos=-1;
									for (int j=0;j<refBajoAcordes.length;j++)
										if(ref==refBajoAcordes[j]){
											pos=j;
											break;
										}
									if(pos==-1) {
										i++;
										continue;
									}
									int note2 = pos+(pos/2)*2;
									Integer[] arg=new Integer[2];
									arg[0]=note2;
									win.call("noteOffB",arg);
								}
							} else if(numNotes==5)
								addMidiEvent(ShortMessage.NOTE_OFF, acordeAntes[posA], isBass1, 125);
							else if(numNotes==6)
							{
				    		addMidiEvent(ShortMessage.NOTE_OFF, acordeAntes[posA], isBass1, 126);
							}
					    }
						notaAOn[i]=0;
						posA++;
						curDecay[i] = 1.0f;
						// The voice keeps sounding and decays in bufferSwitch until it drops below
						// MIN_VOL.
						released[i] = true;
						if(posA==6) return;
					}
				}return;
			}
			for (int i = 0; i < notesOn.length; i++) {
				// Releases only the first matching unreleased voice of the same kind, so two
				// presses of one note need two releases.
				if (notesOn[i] == note && !released[i] && isBass[i] == isBass1) {
					pending[i] = false;
					curDecay[i] = 1.0f;
					if(isRecording&&!isPaused&&notaAOn[i]!=0){
							addMidiEvent(ShortMessage.NOTE_OFF, notaAntes, isBass1, 127);
					    }
					notaAOn[i]=0;

					released[i] = true;
					break;
				}
			}
		}

	    /**
	     * Mixes all voices into one mono buffer and writes that same buffer to every active
	     * channel, so both outputs carry the same signal. Each voice plays its attack sample once,
	     * then repeats its loop sample until it is released.
	     */
	    public synchronized void bufferSwitch(long systemTime, long samplePosition, Set<AsioChannel> channels)
	    {
	    	for(int i=0; i<output.length; i++) output[i]=0;

	    	//Liberar las voces que ya no se oyen.
	    	for(int i=0; i<notesOn.length; i++)
	    		if(curDecay[i]<MIN_VOL)	{
	    			// A voice whose gain has dropped under MIN_VOL returns to the free state.
	    			// notesOn 0 is what noteOnAux looks for when it picks a voice.
	    			notesOn[i]=0;
	    			released[i] = false;
	    			curDecay[i]= 1.0f;
	    			isBass[i] = -1;
	    			noteIndex[i] = 0;
	    			inAttack[i] = true;
	    		}

	    	//CALCULO DE LA SUMA DE NOTAS

	    	for(int voice=0; voice<notesOn.length; voice++){
	    		if (notesOn[voice] != 0) {
					//Cargar el volumen apropiado
					float volume = VOL;
					// Bass (1) and chord (2) voices both use BASS_VOL; treble uses VOL.
					if (isBass[voice] > 0)
						//Es del bajo
						volume = BASS_VOL;
					if (!released[voice]) {

						if (inAttack[voice]) {
							int i=0;
							while (i < bufferSize) {
								// When the attack sample ends, playback moves to the start of the
								// loop sample within the same buffer, so there is no gap between
								// them.
								if (noteIndex[voice] == attacks[notesOn[voice]].length) {
									noteIndex[voice] = 0;
									inAttack[voice] = false;
								}
								if (inAttack[voice]) {
									output[i]+= (attacks[notesOn[voice]][noteIndex[voice]]*volume);
								} else {
									output[i]+= (loops[notesOn[voice]][noteIndex[voice]]*volume);
								}
								i++;
								noteIndex[voice]++;

							}
						}
						else {
							int i=0;
							while (i< bufferSize) {

								// The modulo wraps the loop sample, so it repeats for as long as
								// the key is held.
								noteIndex[voice] = (noteIndex[voice] % loops[notesOn[voice]].length);
								output[i]+=(loops[notesOn[voice]][noteIndex[voice]]*volume);
								i++;
								noteIndex[voice]++;
							}
						}
					} else {
						//SOLTADA: se apaga poco a poco
						if (this.curDecay[voice] > 0.05) {

							int i=0;
							while (i < output.length) {

								if (noteIndex[voice] == attacks[notesOn[voice]].length) {
									noteIndex[voice] = 0;
									inAttack[voice] = false;
								}

								if (inAttack[voice]) {
									output[i] += (attacks[notesOn[voice]][noteIndex[voice]]*this.curDecay[voice]*volume);
									// While a released voice is above 0.05, its gain shrinks every
									// sample by sampleRate/(sampleRate+300). At 44100 Hz that is
									// about 0.99324 per sample, so the gain falls from 1.0 to 0.05
									// in roughly 442 samples, about 10 ms.
									curDecay[voice]*= (sampleRate/(sampleRate+300));
								} else {
									noteIndex[voice] = (noteIndex[voice] % loops[notesOn[voice]].length);
									output[i] += (loops[notesOn[voice]][noteIndex[voice]]*this.curDecay[voice]*volume);
									curDecay[voice] *= sampleRate/(sampleRate+ 300);
								}
								i++;
								noteIndex[voice]++;
							}
						} else if(this.curDecay[voice] > MIN_VOL) {


							int i=0;
							while (i<output.length) {

								if (noteIndex[voice] == attacks[notesOn[voice]].length) {
									noteIndex[voice] = 0;
									inAttack[voice] = false;
								}

								if (inAttack[voice]) {
									output[i] += (attacks[notesOn[voice]][noteIndex[voice]]*this.curDecay[voice]*volume);
								} else {
									noteIndex[voice] = (noteIndex[voice] % loops[notesOn[voice]].length);
									output[i] += (loops[notesOn[voice]][noteIndex[voice]]*this.curDecay[voice]*volume);

								}
								i++;
								noteIndex[voice]++;
							}
							// Below 0.05 the gain shrinks only once per buffer, by both factors
							// together. At 44100 Hz that is about 0.949 per buffer, so going from
							// 0.05 down to MIN_VOL takes about 141 buffers, roughly 1.6 s with
							// 512-sample buffers.
							curDecay[voice] *= (sampleRate/(sampleRate+1250));
							curDecay[voice] *= (sampleRate/(sampleRate+1100));
						}
					}
				}
			}


			for (final AsioChannel channelInfo : channels) {
		        channelInfo.write(output);
		    }

		}

	    public void bufferSizeChanged(int bufferSize)
	    {
	        System.out.println("bufferSizeChanged() callback received.");
	    }

	    public void latenciesChanged(int inputLatency, int outputLatency)
	    {
	        System.out.println("latenciesChanged() callback received.");
	    }

	    public void resetRequest()
	    {
	        // Thread to break out of the ASIO callback called.
	        new Thread()
	        {
	            @Override
	            public void run()
	            {
	                System.out.println("resetRequest() callback received. Returning driver to INITIALIZED state.");
	                // asioDriver must still be non-null when this thread runs.
	                asioDriver.returnToState(AsioDriverState.INITIALIZED);
	            }
	        }.start();
	    }

	    public void resyncRequest()
	    {
	        System.out.println("resyncRequest() callback received.");
	    }

	    public void sampleRateDidChange(double sampleRate)
	    {
	        System.out.println("sampleRateDidChange() callback received.");
	    }

		public void setStartTime(long currentTimeMillis) {
			startTime=currentTimeMillis;

		}



}
