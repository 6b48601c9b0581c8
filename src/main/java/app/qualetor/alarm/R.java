package app.qualetor.alarm;

public final class R {
	private R() {}

	public static final class drawable {
		public static int qualetor_brand = 0x7f070071;
		public static int qualetor_dawn = 0x7f070072;

		private drawable() {}
	}

	public static final class raw {
		public static int qualetor_alarm_bells = 0x7f0d0000;
		public static int qualetor_alarm_chimes = 0x7f0d0001;
		public static int qualetor_alarm_digital = 0x7f0d0002;

		private raw() {}
	}
}
