package tts.audio;

public abstract class ViewResIds {
	/**
	 * The values are not contiguous, so none can be derived by offset. For example, viewIdF is
	 * 2131297407 and viewIdG is 2131297410. The lowercase group starts at 2131296344, below
	 * viewIdA.
	 */
	public static int viewIdA = 2131297402;
	public static int viewIdB = 2131297403;
	public static int viewIdC = 2131297404;
	public static int viewIdD = 2131297405;
	public static int viewIdE = 2131297406;
	public static int viewIdF = 2131297407;
	public static int viewIdG = 2131297410;
	public static int viewIdH = 2131297411;
	public static int viewIdI = 2131297413;
	public static int viewIdJ = 2131297414;
	public static int viewIdK = 2131297415;
	public static int viewIdL = 2131297416;
	public static int viewIdM = 2131297417;
	public static int viewIdN = 2131297418;
	public static int viewIdO = 2131297419;
	public static int viewIdP = 2131297422;
	public static int viewIdQ = 2131297423;
	public static int viewIdR = 2131297425;
	public static int viewIdS = 2131297426;
	public static int viewIdT = 2131297427;
	public static int viewIdU = 2131297429;
	public static int viewIdV = 2131297430;
	public static int viewIdLowerA = 2131296344;
	public static int viewIdLowerB = 2131296345;
	public static int viewIdLowerC = 2131296346;
	public static int viewIdLowerD = 2131296347;
	public static int viewIdLowerE = 2131296348;
	public static int viewIdLowerF = 2131296349;
	public static int viewIdLowerG = 2131297082;
	public static int viewIdLowerH = 2131297083;
	public static int viewIdLowerI = 2131297084;
	public static int viewIdLowerJ = 2131297085;
	public static int viewIdLowerK = 2131297086;
	public static int viewIdLowerL = 2131297087;
	public static int viewIdLowerM = 2131297088;
	public static int viewIdLowerN = 2131297149;
	public static int viewIdLowerO = 2131297390;
	public static int viewIdLowerP = 2131297391;
	public static int viewIdLowerQ = 2131297392;
	public static int viewIdLowerR = 2131297393;
	public static int viewIdLowerS = 2131297394;
	public static int viewIdLowerT = 2131297395;
	public static int viewIdLowerU = 2131297396;
	public static int viewIdLowerV = 2131297397;
	public static int viewIdLowerW = 2131297398;
	public static int viewIdLowerX = 2131297399;
	public static int viewIdLowerY = 2131297400;
	public static int viewIdLowerZ = 2131297401;
}
