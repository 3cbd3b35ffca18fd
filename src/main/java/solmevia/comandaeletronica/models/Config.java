/*
 * Holds the app's settings in four sections, each a non-static inner class created once per
 * Config, so every caller that reaches a section through the same Config shares one mutable
 * instance. Core fills version data from the Android PackageManager on the first call and then
 * reuses it. Core also builds a timestamp once and scans network interfaces for an IPv4 address.
 * CadastroCliente and ControleMesaComanda are plain value holders with defaults. ControleAmbiente
 * resolves ambiente ids against the list held by Global.DBLoadedData and keeps the current one.
 */
package solmevia.comandaeletronica.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Ambiente;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

public class Config {

    /**
     * Each section is built with the Config and never replaced, so the getters below always return
     * the same instance and setters on it change state for every holder.
     */
    private Core core = new Core();
    private CadastroCliente cadastroCliente = new CadastroCliente();
    private ControleMesaComanda controleMesaComanda = new ControleMesaComanda();
    private ControleAmbiente controleAmbiente = new ControleAmbiente();

    public Core getCore() {
        return core;
    }
    public CadastroCliente getCadastroCliente() {
        return cadastroCliente;
    }
    public ControleMesaComanda getControleMesaComanda() {
        return controleMesaComanda;
    }
    public ControleAmbiente getControleAmbiente() {
        return controleAmbiente;
    }

    // Core
    public class Core {
        /**
         * A null versionName and a zero versionCode mean "not loaded yet"; the getters load the
         * value the first time and keep it.
         */
        private String versionName = null;
        private int versionCode = 0;
        private String ip = null;
        private String publishDate = null;

        /**
         * The string is built from the current time on the first call, in the fixed GMT-3 zone
         * with the pattern day/month/year hours:minutes:seconds, and every later call returns that
         * same text.
         */
        public String getPublishDate() {
            if (publishDate == null){
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT-3:00"));
                publishDate = sdf.format(new Date());
            }
            return publishDate;
        }
        /**
         * Uses the global application context. If the package lookup fails, the exception is
         * printed, null is returned and the next call tries again.
         */
        public String getVersionName() {
            if (versionName == null){
                PackageManager manager = Global.AppContext.getPackageManager();
                try {
                    PackageInfo info = manager.getPackageInfo(Global.AppContext.getPackageName(),0);
                    this.versionName = info.versionName.trim();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return versionName;
        }
        /**
         * Shares the versionName cache with the overload above. Once either overload has filled
         * it, the given context is not used and the stored value is returned.
         */
        public String getVersionName(Context context) {
            if (versionName == null){
                PackageManager manager = context.getPackageManager();
                try {
                    PackageInfo info = manager.getPackageInfo(context.getPackageName(),0);
                    this.versionName = info.versionName.trim();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return versionName;
        }
        /**
         * The stored code comes from PackageInfo.versionCode. Because zero is the "unloaded"
         * marker, it is fetched again on every call while it stays zero.
         */
        public int getVersionCode(){
            if (versionCode == 0) {
                PackageManager manager = Global.AppContext.getPackageManager();
                try {
                    PackageInfo info = manager.getPackageInfo(Global.AppContext.getPackageName(), 0);
                    this.versionCode = info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return versionCode;
        }
        // Returns the first non-loopback IPv4 address of the device
        public String getIpAddress() {
            try {
                if (ip == null) {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();

                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                if (inetAddress instanceof Inet4Address) {
                                    return inetAddress.getHostAddress();
                                }
                            }
                        }
                    }
                }
                // Reached when no address matched; ip is not assigned in this method, so the
                // result here is null.
                return ip;
            } catch (SocketException ex) {
                // A SocketException from listing the interfaces is printed and turned into a null
                // result, the same as finding no address.
                ex.printStackTrace();
                return null;
            }
        }
    }

    // CadastroCliente
    public class CadastroCliente {
        /**
         * Defaults: the name is required, the other fields are optional, document validation is
         * off and the credit limit check is Nao. numeroComandaPorCliente starts null and
         * limiteCredito starts at 0.
         */
        private boolean validarCpfCnpj = false;
        private EnumObrigatoriedade informarNome = EnumObrigatoriedade.Obrigatorio;
        private EnumObrigatoriedade informarCpfCnpj = EnumObrigatoriedade.Opcional;
        private EnumObrigatoriedade informarRgIe = EnumObrigatoriedade.Opcional;
        private EnumObrigatoriedade informarTelefone = EnumObrigatoriedade.Opcional;
        private EnumObrigatoriedade informarDataNascimento = EnumObrigatoriedade.Opcional;
        /**
         * No default is set, so getNumeroComandaPorCliente returns null until a value is assigned.
         */
        private EnumNaoSim numeroComandaPorCliente;
        private EnumNaoSim validarLimiteCredito = EnumNaoSim.Nao;
        private float limiteCredito;

        public EnumObrigatoriedade getInformarNome() {
            return informarNome;
        }
        public void setInformarNome(EnumObrigatoriedade informarNome) {
            this.informarNome = informarNome;
        }
        public EnumObrigatoriedade getInformarCpfCnpj() {
            return informarCpfCnpj;
        }
        public void setInformarCpfCnpj(EnumObrigatoriedade informarCpfCnpj) {
            this.informarCpfCnpj = informarCpfCnpj;
        }
        public EnumObrigatoriedade getInformarRgIe() {
            return informarRgIe;
        }
        public void setInformarRgIe(EnumObrigatoriedade informarRgIe) {
            this.informarRgIe = informarRgIe;
        }
        public EnumObrigatoriedade getInformarTelefone() {
            return informarTelefone;
        }
        public void setInformarTelefone(EnumObrigatoriedade informarTelefone) {
            this.informarTelefone = informarTelefone;
        }
        public boolean isValidarCpfCnpj() {
            return validarCpfCnpj;
        }
        public void setValidarCpfCnpj(boolean validarCpfCnpj) {
            this.validarCpfCnpj = validarCpfCnpj;
        }
        public void setNumeroComandaPorCliente(EnumNaoSim value){
            this.numeroComandaPorCliente = value;
        }
        public EnumNaoSim getNumeroComandaPorCliente(){
            return this.numeroComandaPorCliente;
        }
        public EnumObrigatoriedade getInformarDataNascimento() {
            return informarDataNascimento;
        }
        public void setInformarDataNascimento(EnumObrigatoriedade value) {
            this.informarDataNascimento = value;
        }
        public EnumNaoSim getValidarLimiteCredito() {
            return validarLimiteCredito;
        }
        public void setValidarLimiteCredito(EnumNaoSim validarLimiteCredito) {
            this.validarLimiteCredito = validarLimiteCredito;
        }
        public void setLimiteCredito(float limiteCredito) {
            this.limiteCredito = limiteCredito;
        }
        public float getLimiteCredito() {
            return this.limiteCredito;
        }
    }

    // ControleMesaComanda
    public class ControleMesaComanda {
        /**
         * Only abrirComandaAutomaticamente, validacaoMenorIdade and usaTabelaCartaoRFID have
         * defaults. The string and the other enum fields are null until their setters run.
         */
        private EnumNaoSim abrirComandaAutomaticamente = EnumNaoSim.Nao;
        private EnumValidacaoMenorIdade validacaoMenorIdade = EnumValidacaoMenorIdade.Nao;
        private String caracterInicioTrilhaUm;
        private String caracterInicioTrilhaDois;
        private String caracterFimTrilha;
        private String chaveCodificacaoComanda;
        private EnumChaveCodificacaoComanda validarChaveCodificacaoComanda;
        private EnumObrigarSelecionarServico obrigarSelecionarServico;
        private EnumNaoSim usaTabelaCartaoRFID = EnumNaoSim.Nao;

        public EnumNaoSim getAbrirComandaAutomaticamente() {
            return abrirComandaAutomaticamente;
        }
        public void setAbrirComandaAutomaticamente(EnumNaoSim value) {
            this.abrirComandaAutomaticamente = value;
        }
        public EnumValidacaoMenorIdade getValidacaoMenorIdade() {
            return validacaoMenorIdade;
        }
        public void setValidacaoMenorIdade(EnumValidacaoMenorIdade value) {
            this.validacaoMenorIdade = value;
        }
        public void setCaracterInicioTrilhaUm(String value) {
            this.caracterInicioTrilhaUm = value;
        }
        public String getCaracterInicioTrilhaUm(){
            return this.caracterInicioTrilhaUm;
        }
        public void setCaracterInicioTrilhaDois(String value){
            this.caracterInicioTrilhaDois = value;
        }
        public String getCaracterInicioTrilhaDois(){
            return this.caracterInicioTrilhaDois;
        }
        public void setChaveCodificacaoComanda(String value) {
            this.chaveCodificacaoComanda = value;
        }
        public String getChaveCodificacaoComanda()  {
            return this.chaveCodificacaoComanda;
        }
        public void setValidarChaveCodificacaoComanda(EnumChaveCodificacaoComanda value) {
            this.validarChaveCodificacaoComanda = value;
        }
        public EnumChaveCodificacaoComanda getValidarChaveCodificacaoComanda(){
            return this.validarChaveCodificacaoComanda;
        }
        public EnumObrigarSelecionarServico getObrigarSelecionarServico() {
            return obrigarSelecionarServico;
        }
        public void setObrigarSelecionarServico(EnumObrigarSelecionarServico value) {
            this.obrigarSelecionarServico = value;
        }
        public void setCaracterFimTrilha(String value){
            this.caracterFimTrilha = value;
        }
        public String getCaracterFimTrilha(){
            return this.caracterFimTrilha;
        }
        public void setUsaTabelaCartaoRFID(EnumNaoSim usaTabelaCartaoRFID){
            this.usaTabelaCartaoRFID = usaTabelaCartaoRFID;
        }
        /**
         * The getter for usaTabelaCartaoRFID; callers must use this exact name.
         */
        public EnumNaoSim geUsaTabelaCartaoRFID(){
            return this.usaTabelaCartaoRFID;
        }
    }

    // ControleAmbiente
    public class ControleAmbiente {
        private boolean permiteSelecionarAmbiente = false;
        /**
         * Null until set. It also becomes null when setAmbienteAtual(int) finds no match.
         */
        private Ambiente ambienteAtual;

        public Ambiente getAmbienteAtual(){
            return this.ambienteAtual;
        }
        /**
         * Clears the current ambiente first, then takes the first entry whose id matches. A null
         * list or an unknown id leaves it null rather than keeping the old value. An exception
         * from loading the list propagates to the caller.
         */
        public void setAmbienteAtual(int idAmbiente) throws Exception {
            List<Ambiente> ambientes = Global.DBLoadedData.getAmbientes();
            this.ambienteAtual = null;
            if (ambientes != null)
                for (Ambiente ambiente : ambientes) {
                    if (ambiente.getId() == idAmbiente){
                        this.ambienteAtual = ambiente;
                        return;
                    }
                }
        }
        /**
         * Works the same as setAmbienteAtual(int) but only looks the ambiente up without changing
         * the current one. It returns the first match, or null when the list is null or has no
         * entry with that id.
         */
        public Ambiente getAmbiente(int idAmbiente) throws Exception {
            List<Ambiente> ambientes = Global.DBLoadedData.getAmbientes();
            Ambiente ambRetorno = null;
            if (ambientes != null)
                for (Ambiente ambiente : ambientes)
                    if (ambiente.getId() == idAmbiente) {
                        ambRetorno = ambiente;
                        break;
                    }
            return ambRetorno;
        }
        /**
         * Stores the given object as is, null included, without checking it against the loaded
         * list.
         */
        public void setAmbienteAtual(Ambiente ambienteAtual){
            this.ambienteAtual = ambienteAtual;
        }
        public boolean isPermiteSelecionarAmbiente() {
            return permiteSelecionarAmbiente;
        }
        public void setPermiteSelecionarAmbiente(boolean value) {
            this.permiteSelecionarAmbiente = value;
        }
    }


    /**
     * The four levels of need for a client field, used by CadastroCliente; the name starts at
     * Obrigatorio and the other fields start at Opcional.
     */
    public enum EnumObrigatoriedade {
        Opcional,
        Opcional_nao_altera,
        Obrigatorio,
        Obrigatorio_nao_altera
    }

}
