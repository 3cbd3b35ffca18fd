/*
 * Holds the app's process-wide state as static fields and offers helpers used across it.
 * Inicializa reads this tablet's row from the pda table, falling back to its pdv and company
 * settings, then reads the Parametro and EmpresaProduto tables and copies the results into the
 * static flags the rest of the app reads. The local configuration is loaded lazily through
 * Serializer by getConfig, cached in a private field and written back by ConfigSave;
 * reloadAmbiente and InicializaSerialDispositivo rely on that pair. AppContext must be set before
 * the vibration, Wi-Fi, temp-path and config-error dialog paths run, and Inicializa must run
 * before anything reads CNPJ, Empresa or the device flags. The remaining methods are stateless
 * parsing, formatting, rounding and EAN check-digit helpers.
 */
package solmevia.comandaeletronica.common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;

import solmevia.comandaeletronica.data.Ambiente;
import solmevia.comandaeletronica.data.Balanca;
import solmevia.comandaeletronica.data.BalancaDB;
import solmevia.comandaeletronica.data.DBCon;
import solmevia.comandaeletronica.data.MesaDB;
import solmevia.comandaeletronica.data.TipoControleComanda;
import solmevia.comandaeletronica.models.Config;
import solmevia.comandaeletronica.models.EnumModoSelecaoServico;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.EnumNumeroPessoas;
import solmevia.comandaeletronica.models.OperacoesPrivilegio;
import solmevia.comandaeletronica.models.PedidoPadrao;
import solmevia.comandaeletronica.uibl.MesaFacade;
import solmevia.comandaeletronica.uibl.NotifyActions;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Global {
	public static OperacoesPrivilegio Operacoes = new OperacoesPrivilegio();
	public static int LayoutScreen = Configuration.SCREENLAYOUT_SIZE_NORMAL;
	public static LoadedData DBLoadedData = new LoadedData();
	
	/**
	 * Cached configuration; null means not read yet, so the next getConfig call loads it from
	 * storage.
	 */
	private static ConfigData config = null;
	public static Config Configuracoes = new Config();
	public static String ConfigurationFileName = "comanda_virtual_config.data";
	
	public static int PDV = 0;
	public static int IdPDA = 0;
	
	public static NotifyActions NotificadorAcoes =new NotifyActions();
	public static TipoDoCartao TipoCartao;
	
	public static BluetoothManager BTManager = new BluetoothManager();
	public static NFCManager NFCDeviceManager  = new NFCManager();
	public static MagneticReaderManager MagneticDeviceManager = new MagneticReaderManager();
	
	public static int Empresa = 0;
	public static String CNPJ = "";
	
	public static int DefaultButtonTextColor = Color.BLACK;
	public static boolean UtilizaComandaNFC = true;
	
	public static boolean PossuiPerfilConsumoTablet = false;
	public static boolean PossuiPerfilAvisoTablet = false;
	public static boolean AgrupaPedidoMesa = false;
	public static boolean ValidaLimiteCliente = false;
	public static boolean ValidaLimiteCreditoComanda = false;
	public static boolean UtilizaCredito = false;
	public static double ValorTolerancia = 0.00;
	public static int ExibeObsAoVender = 0;
	public static int MinDigitosCartao = 0;
	/**
	 * Default upper bound, also reapplied by Inicializa when parMaxCartao cannot be read.
	 */
	public static long MaxDigitosCartao = 999999L;
	public static License LicenseValidator = null;
	public static boolean UtilizaComposicaoComoObs = false;
	public static String HoraInicioDia = null;
	public static String HoraFimDia = null;
	public static PedidoPadrao PrePedido = new PedidoPadrao(); 
	
	private static DBCon _db = null;
	private static android.net.wifi.WifiManager.WifiLock wifiLock = null;
	/**
	 * Set only by Inicializa from parQtDigCartao, or 0 when that column can't be read.
	 */
	private static int quantidadeDigitosComanda;
	
	/**
	 * Reads the configured license server and CNPJ, so it should run after Inicializa has filled
	 * CNPJ; before that CNPJ is the empty string.
	 */
	public static void InitializeLicenseValidator(){
		LicenseValidator = new License(getConfig().ServidorLicencas, 20333, CNPJ);
	}
	public static int getQuantidadeDigitosComanda() {
		return quantidadeDigitosComanda;
	}
	public static AndroidPerfil Perfil;
	
	public static Context AppContext;
	public static Context PrincipalContext;
	
	public static TipoControleComanda TipoComanda = TipoControleComanda.ControleMesaNumeracaoManual;
	
	public static boolean ExibePrecoProdutos = false;
	public static boolean PermiteMesmoNumeroComandaMesa;
	public static boolean PedeMesa = false;
	public static boolean AbreComanda = false;
	public static boolean PedeNome = false;
	public static boolean VinculaClienteNome = false;
	public static boolean AbreComandaNroMesa = false;
	public static boolean ComandaValidaDV;
	public static int OperadorAtual;
	public static int OperadorPrivilegio;
	public static int OperadorVendedor;
	public static double LimiteTempoAbrirComanda;
	public static int CriterioBuscaProduto = 0;
	
	public static EnumNumeroPessoas PedirPessoas;
	public static EnumModoSelecaoServico PermiteSelecionarServico;
	public static EnumNaoSim ValidaPermissaoAlterarServicos;
	public static boolean PossuiLeitorCodBar;
	public static boolean PossuiLeitorMagnetico;
	public static boolean ComposicaoDefineQuantidade;
	public static boolean VinculaCliente;
	public static boolean MultiEmpresa = false;
	public static boolean StatusServidor;
	/**
	 * -1 means not looked up yet or no matching row found; getIdCaixaOperador queries again while
	 * it stays negative.
	 */
	private static int IdCaixaOperador = -1;
	public static String _TempPath = null; 
	private static String mSerialDispositivo = null;
	/**
	 * Unlike the rest of the class these two are instance fields, so they exist only on a Global
	 * object, not in the shared static state.
	 */
	public int NroColunasProdutos = 2;
	public boolean AtivarThreadsMonitoramentoServidor = false;
	public static Balanca Balanca;
	public static boolean GravarLog;
	
	/**
	 * Dropping the cache forces a fresh read from storage, so any in-memory config change not yet
	 * written by ConfigSave is lost.
	 */
	public static void reloadConfig(){
		config = null;
		
		getConfig();
	}
	
	
	public static ConfigData getConfig(){
		if (config == null){
			Serializer serializer = new Serializer();
			
			try {
				// Only an Excecao from Busca leads to the default path below; other exception
				// types propagate to the caller.
				config = serializer.Busca();
			}
			catch(Excecao ex){
				// The defaults stay in memory even if writing them fails; that failure is only
				// shown in a dialog on AppContext.
				config = new ConfigData();
				try {
					serializer.Grava(config);
				} catch (Exception erroGravacao) {
					Dialogs.MostraMensagem(AppContext, erroGravacao.getMessage());
				}
			} 
		}
		
		return config;
	}
	
	public static void ConfigSave(){
		try {
			Serializer serializer = new Serializer();
			serializer.Grava(config);
		} catch (Exception ex) {
			Dialogs.MostraMensagem(AppContext, ex.getMessage());
		}
	}
	
	/**
	 * Lazily creates one DBCon and returns that same instance on every later call.
	 */
	public static DBCon getDB(){
		if( _db == null )
			_db = new DBCon();
		
		return _db;
	}
	
	/**
	 * Works on the String.valueOf form of any object, so whitespace-only text counts as empty
	 * while 0 or false ("0", "false") does not.
	 */
	public static boolean isEmpty(Object text){
		if (text != null)
			return (String.valueOf(text).trim().equals(""));
		else
			return true;
	}

	/**
	 * Parses toString(); any parse failure yields 0, e.g. "12.5" or " 7" both return 0 because
	 * parseInt accepts neither decimals nor spaces.
	 */
	public static int getInt(Object value){
		if (value == null)
			return 0;
		
		try {
			return Integer.parseInt(value.toString());
		}
		catch (RuntimeException ex){
			return 0;
		}		
	}
	
	/**
	 * Chosen over the Object overload when the argument's static type is String; same 0-on-failure
	 * rule.
	 */
	public static int getInt(String value){
		if (value == null)
			return 0;
		
		try {
			return Integer.parseInt(value);
		}
		catch (RuntimeException ex){
			return 0;
		}		
	}	
	
	/**
	 * Returns 0 for null, unparsable text and values outside the long range.
	 */
	public static long getLong(String value){
		if (value == null)
			return 0;
		
		try {
			return Long.parseLong(value);
		}
		catch (RuntimeException ex){
			return 0;
		}		
	}	
	
	/**
	 * Double.parseDouble expects a dot, so a comma-decimal string such as "1,5" yields 0.0, not
	 * 1.5.
	 */
	public static double getDouble(Object value){
		if (value == null)
			return 0.0;
		
		try {
			return Double.parseDouble(value.toString());
		}
		catch (RuntimeException ex){
			return 0.0;
		}
	}
	
	/**
	 * A null value becomes the text "null", which isEmpty would treat as not empty.
	 */
	public static String getString(Object value){
		return String.valueOf(value);
	}
	
	/**
	 * Creates a full-mode Wi-Fi lock through AppContext and acquires it, since a freshly created
	 * lock is not yet held; WifiUnLock releases the lock stored here.
	 */
	public static void WifiLock() {
		WifiManager m         =(WifiManager)AppContext.getSystemService(Context.WIFI_SERVICE) ;
		wifiLock = m.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
		if (!wifiLock.isHeld())
			wifiLock.acquire();
	}
	
	public static void WifiUnLock() {
		if ((wifiLock != null) && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}
	
	/**
	 * Loads this tablet's settings from the database into the static fields. It throws when the
	 * tablet row is missing, when a comanda-only mode has no default table, or when products are
	 * split by company but no company is linked; each reader is closed before the next query and
	 * finally closes the last one.
	 */
	public static void Inicializa() throws Exception{
		ResultSet dr = null;
		try {
			// The filter uses the IdPDA from the local config; the row's idPDA then overwrites the
			// static IdPDA.
			String filtro = "  where idPDA = '" + getConfig().IdPDA + "' \n";
			// Each setting prefers the pda column and falls back to the linked pdv through ISNULL
			// or COALESCE; company parameters are read for that resolved company, and decimal
			// parameters get commas turned into dots before the cast to numeric(9,4).
			dr = getDB().ExecutaQuery(
				"  select \n" +
				"        isnull(dbo.fn_GetParam(43,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as PermiteMesmoNumeroComandaMesa  \n" + 
				"      , isnull(dbo.fn_GetParam(74,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as AbreComandaNroMesa  \n" + 
				"      , isnull(dbo.fn_GetParam(82,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as VinculaCliente  \n" +
				"      , isnull(dbo.fn_GetParam(109, ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as PermiteServico  \n" + 
				"      , isnull(dbo.fn_GetParam(157, ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as PermiteAlterarServico  \n" +
				"      , isnull(dbo.fn_GetParam(194, ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as CriterioPesquisaProduto  \n" +
				"      , isnull(cast( replace(dbo.fn_getparam(2, ISNULL(pdaEmpresa, pdvEmpresa)),',','.' ) as numeric(9,4)),0) as LimiteTempoAbrirComanda  \n" + 
				"      , idPDA \n" +
				"      , pdaPDV \n" +
				"      , pdaPerfil \n" +
				"      , isnull(pdaLeitorCodBar, 0) as pdaLeitorCodBar \n" +
				"      , isnull(pdaLeitorMag, 0) as pdaLeitorMag \n" +
				"      , ISNULL(pdaAmbiente, pdvAmbiente) as pdvAmbiente \n" +
				"      , ISNULL(pdaAmbienteAtual, 0) as pdvAmbienteAtual \n" +
				"      , ISNULL(pdaEmpresa, pdvEmpresa) as pdvEmpresa \n" +
				"      , ISNULL(pdaPedeMesa, pdvPedeMesa) as pdvPedeMesa \n" +
				"      , ISNULL(pdaMostraPreco, pdvMostraPreco) as pdvMostraPreco \n" +
				"      , ISNULL(pdaTipoComanda, pdvTipoComanda) as pdvTipoComanda \n" +
				"      , ISNULL(pdaComandaVincCliente, pdvComandaVincCliente) as pdvComandaVincCliente \n" +
				"      , ISNULL((SELECT TOP 1 1 FROM PerfilConsumoTablet WHERE tapTablet = idPda), 0) as PossuiPerfilConsumoTablet \n" + 
				"      , ISNULL((SELECT TOP 1 1 FROM PerfilAvisoTablet WHERE tpaPDA = idPda), 0) as PossuiPerfilAvisoTablet \n" + 
				"      , isnull( dbo.fn_getparam(153, ISNULL(pdaEmpresa, pdvEmpresa) ) , 0 ) as PermiteSelecionarAmbiente  \n" + 
				"      , (select dbo.fn_getOnlyInt(empCNPJ) from empresa where idEmpresa  = ISNULL(pdaEmpresa, pdvEmpresa)) as CNPJ \n" +
				"      , isnull( dbo.fn_getparam(163, ISNULL(pdaEmpresa, pdvEmpresa) ) , 0 ) as AgrupaPedidoMesa  \n" + 
				"      , isnull( dbo.fn_getparam(31, ISNULL(pdaEmpresa, pdvEmpresa) ) , 0 ) as ValidaLimiteCreditoComanda  \n" + 
				"      , isnull(cast( replace(dbo.fn_getparam(114, ISNULL(pdaEmpresa, pdvEmpresa)),',','.' ) as numeric(9,4)),0) as ValorTolerancia  \n" + 
				"      , isnull( dbo.fn_getparam(17, ISNULL(pdaEmpresa, pdvEmpresa) ) , 0 ) as par17 \n" +
				"      , isnull( dbo.fn_getparam(159, ISNULL(pdaEmpresa, pdvEmpresa) ) , 0 ) as UtilizaComposicaoComoObs \n" +
				"      , empHoraInicioDia HoraInicioDia" +
				"      , empHoraFimDia HoraFimDia" +
				"      , COALESCE(pdaTipoObs, pdvTipoObs, 0) TipoObs" +
				"      , COALESCE(pdaLog, pdvLog, 0) GravarLog" +
				"      , COALESCE(pdaBalanca, 0) Balanca" +
				"  from pda \n" +
				"  \t   LEFT join pdv on pda.pdaPDV = pdv.idPDV \n" +
				"  \t   LEFT join empresa on idEmpresa = pdvEmpresa \n" +
				filtro
			);
			
			// Only the first matching row is used.
			if (dr.next()){
				 IdPDA = dr.getInt("idPDA");
				 PDV   = dr.getInt("pdaPDV");
				 Empresa = dr.getInt("pdvEmpresa");
				 CNPJ = dr.getString("CNPJ");
				 CriterioBuscaProduto = dr.getInt("CriterioPesquisaProduto");
				 PedeMesa = dr.getInt("pdvPedeMesa") == 1;
				 
				 AgrupaPedidoMesa = dr.getInt("AgrupaPedidoMesa") == 1;
				 ExibeObsAoVender = dr.getInt("TipoObs");
				 GravarLog = dr.getInt("GravarLog") == 1;
				// Codes 0 to 3 map to the four constants below in order; any other code falls back
				// to ControleMesaNumeracaoManual, the same as 0.
				switch (dr.getInt("pdvTipoComanda")) {
				case (0):
					TipoComanda = TipoControleComanda.ControleMesaNumeracaoManual;
					break;
				case (1):
					TipoComanda = TipoControleComanda.ControleMesaSemComanda;
					break;
				case (2):
					TipoComanda = TipoControleComanda.SomenteControleComanda;
					break;
				case (3):
					TipoComanda = TipoControleComanda.SomenteControleComandaNumeroControle;
					break;
				default:
					TipoComanda = TipoControleComanda.ControleMesaNumeracaoManual;
					break;
				}
				PermiteMesmoNumeroComandaMesa = dr.getInt("PermiteMesmoNumeroComandaMesa") == 1;
				
				// The default table is resolved first because the check below needs it; in the two
				// comanda-only modes a missing one aborts Inicializa, naming the current
				// environment when one is set.
				MesaFacade.setMesaPadrao(new MesaDB().getMesaPadrao());
				if ((TipoComanda == TipoControleComanda.SomenteControleComanda || 
					TipoComanda == TipoControleComanda.SomenteControleComandaNumeroControle) && 
					 MesaFacade.getMesaPadrao() == null) {
					final String mensagem;
					if (Configuracoes.getControleAmbiente().getAmbienteAtual() != null) {
						mensagem = String.format("Não encontrada a mesa padrão. Possivelmente a mesa não está vinculada ao ambiente %d-%s.", Configuracoes.getControleAmbiente().getAmbienteAtual().getId(), Configuracoes.getControleAmbiente().getAmbienteAtual().getDescricao());	
					} else {
						mensagem = "Não encontrada a mesa padrão.";
					}
					throw new Exception(mensagem);
				}
				
				// This runs before the row's environment is applied further down, so the cache
				// reload uses the environment already held in Configuracoes; with a null context
				// any failure is silent and the boolean result is ignored.
				if (Configuracoes.getControleAmbiente().getAmbienteAtual() != null) {
					Ambiente ambiente = Configuracoes.getControleAmbiente().getAmbienteAtual();
					Global.reloadAmbiente(null, ambiente);
				} 
				
				ExibePrecoProdutos = dr.getInt("pdvMostraPreco") == 1;
				AbreComandaNroMesa = dr.getInt("AbreComandaNroMesa") == 1;
				PedeNome = dr.getInt("pdvComandaVincCliente") == 1;
				// pdvComandaVincCliente acts as a code: 1 sets PedeNome and, with the
				// VinculaCliente parameter on, VinculaClienteNome; 2 with that parameter on sets
				// VinculaCliente. Example: code 2 and parameter 1 give PedeNome false,
				// VinculaClienteNome false, VinculaCliente true.
				VinculaClienteNome = (dr.getInt("pdvComandaVincCliente") == 1) && (dr.getInt("VinculaCliente") == 1);
				VinculaCliente = (dr.getInt("pdvComandaVincCliente") == 2) && (dr.getInt("VinculaCliente") == 1);
				ValidaLimiteCreditoComanda = dr.getInt("ValidaLimiteCreditoComanda") == 1;
				
				PossuiLeitorCodBar = dr.getInt("pdaLeitorCodBar") == 1;
				PossuiLeitorMagnetico = dr.getInt("pdaLeitorMag") == 1;
				
				Configuracoes.getControleAmbiente().setPermiteSelecionarAmbiente(dr.getInt("PermiteSelecionarAmbiente") == 1);			
				
				// When environment selection is allowed and the last used environment resolves, it
				// wins; otherwise the tablet's default environment is used.
				Ambiente ambiente = Configuracoes.getControleAmbiente().getAmbiente(dr.getInt("pdvAmbiente"));
				Ambiente ultimoAmbiente = Configuracoes.getControleAmbiente().getAmbiente(dr.getInt("pdvAmbienteAtual"));
				
				if (Configuracoes.getControleAmbiente().isPermiteSelecionarAmbiente())
					if (ultimoAmbiente != null)
						Configuracoes.getControleAmbiente().setAmbienteAtual(ultimoAmbiente);
					else
						Configuracoes.getControleAmbiente().setAmbienteAtual(ambiente);
				else 
					Configuracoes.getControleAmbiente().setAmbienteAtual(ambiente);
				
				
				// This and the lookups below index enums by ordinal, so declaration order must
				// match the stored codes; an out-of-range code throws
				// ArrayIndexOutOfBoundsException and the catch picks the default, e.g. pdaPerfil 5
				// gives ComandaEletronica.
				try {
					Perfil = AndroidPerfil.values()[dr.getInt("pdaPerfil")];
				} catch (Exception e) {
					Perfil = AndroidPerfil.ComandaEletronica;
				}
				try {
					ValidaPermissaoAlterarServicos = EnumNaoSim.values()[dr.getInt("PermiteAlterarServico")];
				} catch (Exception e) {
					ValidaPermissaoAlterarServicos = EnumNaoSim.Nao;
				}
				try {
					PermiteSelecionarServico = EnumModoSelecaoServico.values()[dr.getInt("PermiteServico")];
				} catch (Exception e) {
					PermiteSelecionarServico = EnumModoSelecaoServico.Nao;
				}
				
				try {
					// par17 values 0, 1 and 2 map to PosPago, PrePago and PosPrePago.
					TipoCartao = TipoDoCartao.values()[dr.getInt("par17")];
				} catch (Exception e) {
					TipoCartao = TipoDoCartao.PosPago;
				}		
									
				 LimiteTempoAbrirComanda = dr.getDouble("LimiteTempoAbrirComanda");
				 
				 PossuiPerfilConsumoTablet = (dr.getInt("PossuiPerfilConsumoTablet")) == 1;
				 PossuiPerfilAvisoTablet = (dr.getInt("PossuiPerfilAvisoTablet")) == 1;
				 ValorTolerancia = dr.getDouble("ValorTolerancia");
				 UtilizaComposicaoComoObs = (dr.getInt("UtilizaComposicaoComoObs") == 1);
				 HoraInicioDia = dr.getString("HoraInicioDia");
				 HoraFimDia = dr.getString("HoraFimDia");
				
				 // A scale is loaded only for a positive id; otherwise Balanca keeps whatever
				 // value it already had.
				 if (dr.getInt("Balanca") > 0) {
					 BalancaDB bDB = new BalancaDB();
					 Balanca = bDB.Load(dr.getInt("Balanca"));
				 }
				 
			} else {
				// A missing tablet row stops initialization before the Parametro and company
				// checks run.
				throw new Excecao("Este dispositivo não está cadastrado! Verifique cadastro de Tablet.");
			}

			DBCon.CloseDataReaderWithoutErrors(dr);
			
			StringBuilder sqlParametro = new StringBuilder();
			sqlParametro.append("  select * from  Parametro \n");
			
			dr = getDB().ExecutaQuery (sqlParametro.toString());
			
			// Only the first Parametro row is read.
			if (dr.next()){
				ComposicaoDefineQuantidade = dr.getInt("parMontagemDefQtde") == 1;
				AbreComanda = dr.getInt("parMTAbreComanda") == 1;
				// This ordinal lookup has no catch of its own, so an out-of-range parPedirPessoas
				// aborts Inicializa.
				PedirPessoas = EnumNumeroPessoas.values()[dr.getInt("parPedirPessoas")];
				ComandaValidaDV = dr.getInt("parComandaValidaDV") == 1;
				ValidaLimiteCliente = (dr.getInt("parValidaLimiteCliente") == 1);
				UtilizaCredito = dr.getInt("parUtilizaCredito") == 1;
				// Each of these columns has its own fallback, so a column that can't be read keeps
				// the default instead of failing the load.
				try {
					MinDigitosCartao = dr.getInt("parMinCartao");
				} catch (Exception exception) {
					MinDigitosCartao = 0;
				}
				try {
					MaxDigitosCartao = dr.getLong("parMaxCartao");
				} catch (Exception exception) {
					MaxDigitosCartao = 999999;
				}
				try {
					quantidadeDigitosComanda = dr.getInt("parQtDigCartao");
				} catch (Exception exception) {
					quantidadeDigitosComanda = 0;
				}
			} 
			
			DBCon.CloseDataReaderWithoutErrors(dr);
			
			StringBuilder sqlMultiEmpresa = new StringBuilder();
			sqlMultiEmpresa.append("  select top 1 isnull(idEmpresaProduto,0) as MultiEmpresa from  EmpresaProduto \n");
			
			dr = getDB().ExecutaQuery (sqlMultiEmpresa.toString());
			
			// Any row in EmpresaProduto marks the install as multi-company; nothing here resets
			// the flag to false.
			if (dr.next())
				MultiEmpresa = true;
			
			// In multi-company mode a device whose resolved company is 0 is rejected.
			if (MultiEmpresa && Empresa == 0)
				throw new Excecao("A empresa deve ser vinculada a este dispositivo. Verifique cadastro de Tablet ou de PDV.");	
			
		} catch (Exception ex){
			throw ex;
		} finally {
			DBCon.CloseDataReaderWithoutErrors(dr);
		}
	}
	
	
	/**
	 * Re-resolves the default table and, if the mode check passes, clears and fully reloads the
	 * cached data, then re-reads and re-saves the local config. Returns false on a missing default
	 * table or a cache error; dialogs appear only when context is non-null, and they are shown on
	 * PrincipalContext, not on the given context.
	 */
	public static boolean reloadAmbiente(Context context, Ambiente ambiente) throws Exception {
		MesaFacade.setMesaPadrao(new MesaDB().getMesaPadrao());
		
		if ((TipoComanda == TipoControleComanda.SomenteControleComanda || 
		   TipoComanda == TipoControleComanda.SomenteControleComandaNumeroControle) && 
				MesaFacade.getMesaPadrao() == null) {
			if (context != null) {
				if (ambiente != null) {
					final String mensagem = String.format("Não encontrada a mesa padrão. Possivelmente a mesa não está vinculada ao ambiente %d-%s.", ambiente.getId(), ambiente.getDescricao());	
					Dialogs.MostraMensagemErro(Global.PrincipalContext, new Excecao(mensagem));
				} else {
					Dialogs.MostraMensagemErro(Global.PrincipalContext, new Excecao("Não encontrada a mesa padrão."));
				}
			}
			return false;
		}
		
		try {
			DBLoadedData.clearLoaded();
			DBLoadedData.fullCacheLoad(null); 
			reloadConfig();
			ConfigSave();
			return true;
		} catch (Exception ex) {
			if (context != null){
				Dialogs.MostraMensagemErro(Global.PrincipalContext, new Excecao("Erro carregando cache: " + ex.getMessage()));
			} 			
		}		
		return false;
	}
	
	
	/**
	 * Formats with the pattern and then turns every dot into a comma, e.g. 3.5 with "0.00" gives
	 * "3,50".
	 */
	public static String FormatNumber(float value, String format) {
		DecimalFormat df = new DecimalFormat(format);
		return df.format(value).replace(".",",");
	}
	
	public static String FormatNumber(double value, String format) {
		DecimalFormat df = new DecimalFormat(format);
		return df.format(value).replace(".",",");
	}
	
	/**
	 * Rounds with HALF_DOWN at the given scale, then prints exactly that many decimals without
	 * grouping, using the default locale's separator rather than swapping dots. new
	 * BigDecimal(value) keeps the exact binary value: 2.5 at 0 decimals gives 2, and 1.25 at 1
	 * decimal gives 1.2.
	 */
	public static String FormatNumber(double value, int decimais) {
		BigDecimal bd = new BigDecimal(value).setScale(decimais, BigDecimal.ROUND_HALF_DOWN);
		
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(decimais);
		df.setMinimumFractionDigits(decimais);
		df.setGroupingUsed(false);
		return df.format(bd);
	}
	
	public static String FormatDateTime(Date value, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(value);
	}
	
	/**
	 * Takes red from the low byte, green from the next and blue from the third, e.g. 255 gives
	 * rgb(255,0,0) and 65280 gives rgb(0,255,0); higher bits are dropped.
	 */
	public static int ConvertoLongColorToIntColor(long cor) {
		long Red = cor % 256;
		long resto = cor / 256;
		long Green = resto % 256;
		long Blue = (resto  / 256 % 256);
		return Color.rgb((int)Red, (int)Green, (int)Blue);
	}
	
	/**
	 * Adding 0.5 before the int cast rounds to nearest for positive values, e.g. 3 dip at density
	 * 1.5 gives 4.5 + 0.5 = 5 px.
	 */
	public static int DipToPixel(Context context, int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}
	
	public static Date Now() {
		Calendar cal = Calendar.getInstance();
		return cal.getTime();
	}
	
	/**
	 * Queries the CaixaOperador row of this PDV whose caxFimTurno is null, only while no id is
	 * cached and PDV is positive; a found id is kept for later calls. Excecao wraps SQLException
	 * and must be unchecked, since the method declares no throws.
	 */
	public static int getIdCaixaOperador() {
		if ((IdCaixaOperador < 0) && (PDV > 0)) {
			ResultSet dr = null;
			try {
				String sql = "  select idCaixaOperador from CaixaOperador where caxPdv = " + PDV + " and caxFimTurno is Null \n";
				
				dr = getDB().ExecutaQuery( "  \n" + sql);
				
				if (dr.next())
					IdCaixaOperador = dr.getInt("idCaixaOperador");
			} catch (SQLException ex){
				throw new Excecao(ex);
			} finally {
				DBCon.CloseDataReaderWithoutErrors(dr);
			}
		}
		return IdCaixaOperador;
	}
	
	/**
	 * Scales up, rounds half up with Math.round and scales back, e.g. Round(1.236, 2): 123.6
	 * rounds to 124, giving 1.24.
	 */
	public static double Round(double vl, int casas) {
		return Math.round(Math.pow(10,casas) * vl) / Math.pow(10, casas);
	}
	
	
	/**
	 * Cuts toward negative infinity at the given decimals. Example Trunc(1.239, 2): 1.239 × 100 =
	 * 123.900, floor 123, divided by 100 gives 1.23; the value goes through its String form so the
	 * decimal digits are used as printed.
	 */
	public static double Trunc(double vl, int casas) {
		BigDecimal bdValue = new BigDecimal(String.valueOf(vl));
		bdValue.setScale(3, RoundingMode.FLOOR);
		BigDecimal bdScale = new BigDecimal(Math.pow(10,casas));
		bdScale.setScale(0, RoundingMode.FLOOR);
		BigDecimal bdMult = bdValue.multiply(bdScale); 
		double floor = Math.floor(bdMult.doubleValue());
		BigDecimal bdMult1 = new BigDecimal(floor);
		bdMult1.setScale(0, RoundingMode.FLOOR);
		return bdMult1.divide(bdScale).doubleValue();
	}
	
	
	/**
	 * Resolved once and cached in _TempPath; when the probe file under java.io.tmpdir is not
	 * reported writable, the app cache directory is used instead, which needs AppContext.
	 */
	public static String getTempPath() {
		if (_TempPath == null) {
			String _path = System.getProperty("java.io.tmpdir");
			File testFile = new File(_path + "\\teste.txt");
			boolean escrita = testFile.canWrite();
			if (escrita == false) {
				_path = AppContext.getCacheDir().getAbsolutePath();
			}
			
			_TempPath = _path;			
		}

		return _TempPath;		
	}
	
	/**
	 * Left-pads the number with zeros to 13 digits and checks the last one against the digit
	 * computed over the first 12, so 12345670 is tested as 0000012345670. A value longer than 13
	 * digits gets no padding and is checked on its first 13 characters.
	 */
	public static boolean ValidaChecksum(long codigo) throws Exception {
		int nroZeros = 13 - String.valueOf(codigo).length();
		StringBuilder zeros = new StringBuilder();
		for (int i = 0; i < nroZeros; i++) {
			zeros.append("0");
		}
		String newCode = zeros.toString() + String.valueOf(codigo);
		
		int cs = CalculateChecksum(newCode.substring(0, 12));
		return cs == Integer.parseInt(newCode.substring(12,13));
	}
	
	// Check digit for 7 digits (EAN-8) or 12 digits (EAN-13)
	public static int CalculateChecksum(String code) throws Exception {
		// The 7-character branch weights positions 0, 2, 4 and 6 by 3 and the others by 1, summing
		// the characters as given; a result of 10 becomes 0.
		if (code.length() == 7) {
			int sum1 = code.charAt(1) + code.charAt(3) + code.charAt(5);
			int sum2 = (code.charAt(0) + code.charAt(2) + code.charAt(4) + code.charAt(6)) * 3;
	
			int checksum_value = sum1 + sum2;
			int checksum_digit = 10 - (checksum_value % 10);
			if (checksum_digit == 10)
				checksum_digit = 0;
			
			return checksum_digit;
		} else {
			if (code == null || code.length() != 12)
				throw new Exception("Code length should be 12, i.e. excluding the checksum digit");
		
			int sum = 0;
			for (int i = 0; i < 12; i++)
			{
				if (!Character.isDigit(code.charAt(i)))
					throw new Exception("Número inválido");
				
				int digito =  Integer.parseInt(code.substring(i, i + 1));
				// Even positions weigh 1 and odd positions 3; for 400638133393 the sum is 20 + 3 ×
				// 23 = 89.
				sum += (i % 2 == 0) ? 
				        digito : 
				        digito * 3;
			}
		
			// For that sum of 89 the digit is 10 − 9 = 1; the final modulo turns a sum ending in 0
			// into 0 instead of 10.
			int check = 10 - (sum % 10);
			return check % 10;
		}
	}
	
	public static void VibraOK() {
		int dot = 20;
		int dash = 40;
		int medium_gap = 30;
		    
		// In the Android vibration pattern the first entry is the wait before starting, then on
		// and off durations alternate in milliseconds; -1 plays it once.
		long[] pattern = {
	        0,
	        dot, dash,
	        dot, dash,
	        dot, medium_gap,
	        dash
		};
		
		Vibrator v = (Vibrator) AppContext.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(pattern, -1);		
	}
	
	/**
	 * Same rhythm as VibraOK with every duration doubled.
	 */
	public static void VibraError() {
		int dot = 40;
		int dash = 80;
		int medium_gap = 60;
		    
		long[] pattern = {
	        0,
	        dot, dash,
	        dot, dash,
	        dot, medium_gap,
	        dash
		};
		
		Vibrator v = (Vibrator) AppContext.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(pattern, -1);		
	}
	
	/**
	 * Among the vibration helpers only this one checks AppContext for null; VibraOK and VibraError
	 * need it set.
	 */
	public static void VibraTecla() {
		if (AppContext != null) {
			Vibrator v = (Vibrator) AppContext.getSystemService(Context.VIBRATOR_SERVICE);

			v.vibrate(40);
		}
	}
	
	/**
	 * Returns the negated value for zero and negatives, so 0 yields 0.
	 */
	public static double Abs(double valor) {
		return (valor > 0) ?  valor : 0 - valor; 
	}
	
	public static String SerialDispositivo() {
		return Global.getConfig().SerialDispositivo;
	}
	
	/**
	 * Creates the serial only once: an MD5 of board, build fingerprint, build id and the current
	 * date, then saves the config. Because the date is part of the input the value cannot be
	 * regenerated, and it stays stable only through the saved config.
	 */
	public static void InicializaSerialDispositivo() {
		if (Global.getConfig().SerialDispositivo == null) {
			Date date = new Date();
			String tmp = String.format("%s%s%s%s", Build.BOARD, Build.FINGERPRINT, Build.ID, date);
			Global.getConfig().SerialDispositivo = Criptografia.md5(tmp);
			ConfigSave();
		}
	}
	
	/**
	 * Ordinals match the pdaPerfil codes read in Inicializa, so new constants must go at the end.
	 */
	public enum AndroidPerfil{
		ComandaEletronica,
		Portaria,
		CheckIn
	}

	/**
	 * Ordinals match the par17 parameter read in Inicializa; PosPago is the fallback for unknown
	 * codes.
	 */
	public enum TipoDoCartao {
		PosPago,
		PrePago,
		PosPrePago
	}
}
