-- Tables of the back office SQL Server database that the app reads and writes, with the columns
-- its SQL names. The SQL Server stand-in (stubs/net/sourceforge/jtds/jdbc) creates them in each
-- new database. One CREATE TABLE per table, grouped by area.

-- ---------------------------------------------------------------- company, device, settings

CREATE TABLE Empresa (
    idEmpresa           int NOT NULL PRIMARY KEY,
    empCNPJ             varchar(20),
    empHoraInicioDia    varchar(5),
    empHoraFimDia       varchar(5)
);

CREATE TABLE PDV (
    idPDV                   int NOT NULL PRIMARY KEY,
    pdvEmpresa              int,
    pdvAmbiente             int,
    pdvPedeMesa             tinyint,
    pdvMostraPreco          tinyint,
    pdvTipoComanda          tinyint,
    pdvComandaVincCliente   tinyint,
    pdvTipoObs              tinyint,
    pdvLog                  tinyint
);

CREATE TABLE PDA (
    idPDA                   int NOT NULL PRIMARY KEY,
    pdaPDV                  int,
    pdaPerfil               tinyint,
    pdaLeitorCodBar         tinyint,
    pdaLeitorMag            tinyint,
    pdaAmbiente             int,
    pdaAmbienteAtual        int,
    pdaEmpresa              int,
    pdaPedeMesa             tinyint,
    pdaMostraPreco          tinyint,
    pdaTipoComanda          tinyint,
    pdaComandaVincCliente   tinyint,
    pdaTipoObs              tinyint,
    pdaLog                  tinyint,
    pdaBalanca              int,
    pdaVersao               varchar(255)
);

CREATE TABLE Balanca (
    idBalanca               int NOT NULL PRIMARY KEY,
    balDescricao            varchar(60),
    balTipo                 int,
    balBaudRate             int,
    balPorta                varchar(20),
    balIntervaloLeitura     int,
    balMascara              varchar(60),
    balMascaraEnvioValor    varchar(60),
    balEnderecoBluetooth    varchar(20)
);

-- One row: the back office's general settings.
CREATE TABLE Parametro (
    parValidaLimiteCliente  tinyint,
    parLimitePadrao         numeric(12,2),
    parMontagemFormaCalc    tinyint,
    parMontagemDefQtde      tinyint,
    parMTAbreComanda        tinyint,
    parPedirPessoas         tinyint,
    parComandaValidaDV      tinyint,
    parUtilizaCredito       tinyint,
    parMinCartao            int,
    parMaxCartao            bigint,
    parQtDigCartao          int
);

-- Numbered parameters read by dbo.fn_GetParam(idParametro, idEmpresa): the company's row, else
-- the row with no company.
CREATE TABLE ParametroEmpresa (
    idParametro             int NOT NULL,
    idEmpresa               int,
    valor                   varchar(255)
);

-- Last id handed out by spc_geraID for each table.
CREATE TABLE GeraID (
    gidTabela               varchar(60) NOT NULL PRIMARY KEY,
    gidUltimoID             bigint NOT NULL
);

CREATE TABLE Operacoes (
    idOperacao              int NOT NULL PRIMARY KEY,
    oprDescricao            varchar(100),
    oprPrivilegioMinimo     int
);

CREATE TABLE Operador (
    idOperador              int NOT NULL PRIMARY KEY,
    opeSenha                varchar(32),
    opeVendedor             int,
    opePrivilegio           int
);

CREATE TABLE CaixaOperador (
    idCaixaOperador         int NOT NULL PRIMARY KEY,
    caxPdv                  int,
    caxFimTurno             datetime
);

-- ---------------------------------------------------------------- ambientes, tables

CREATE TABLE Ambiente (
    idAmbiente              int NOT NULL PRIMARY KEY,
    ambDescricao            varchar(60)
);

CREATE TABLE Mesas (
    idMesa                  int NOT NULL PRIMARY KEY,
    mesDescricao            varchar(60),
    mesNumero               bigint,
    mesStatus               tinyint,
    mesSituacao             tinyint,
    mesFilaEspera           tinyint,
    mesTele                 tinyint,
    mesMT                   tinyint,
    mesOrcamento            tinyint,
    mesOperacao             tinyint,
    mesAmbiente             int,
    mesEmpresa              int,
    sysRegistro             datetime
);

-- ---------------------------------------------------------------- products

CREATE TABLE GrupoProduto (
    idGrupoProduto          int NOT NULL PRIMARY KEY,
    grpDescricao            varchar(60),
    grpGrupoProdutoPai      int,
    grpEmpresa              int,
    grpOrdemProduto         tinyint,
    grpVende                tinyint,
    grpStatus               tinyint,
    grpVendeMenorIdade      tinyint
);

CREATE TABLE GrupoProdutoAmbiente (
    gpaGrupoProduto         int NOT NULL,
    gpaAmbiente             int NOT NULL
);

-- proTempo = 1: charged by time, proPrecoVenda per hour (dbo.fn_CalcProdTempo).
CREATE TABLE Produto (
    idProduto               int NOT NULL PRIMARY KEY,
    proDescricao            varchar(60),
    proDescNota             varchar(60),
    proGrupoProduto         int,
    proPrecoVenda           money,
    proPedeQuantidade       tinyint,
    proPedeValor            tinyint,
    proPermiteFracao        tinyint,
    proQtMaxPermitida       numeric(12,3),
    proObs                  tinyint,
    proComposicao           tinyint,
    proLePeso               tinyint,
    proVende                tinyint,
    proMontagem             tinyint,
    proIncideServico        tinyint,
    proQtMaxItensMontagem   int,
    proPr_Status            tinyint,
    proTempo                tinyint
);

CREATE TABLE ProdutoPrecoAmbiente (
    praProduto              int NOT NULL,
    praAmbiente             int NOT NULL,
    praPrecoVenda           money
);

CREATE TABLE EmpresaProduto (
    idEmpresaProduto        int NOT NULL PRIMARY KEY,
    eprProduto              int NOT NULL,
    eprEmpresa              int NOT NULL,
    eprGrupoProduto         int,
    eprPrecoVenda           money
);

CREATE TABLE EmpresaEstoque (
    eesProduto              int NOT NULL,
    eesEmpresa              int NOT NULL
);

CREATE TABLE VFConfigProduto (
    vfcProduto              int NOT NULL,
    vfcCorBotao             int,
    vfcCorBotaoTexto        int
);

CREATE TABLE PedidoPadrao (
    ppePDA                  int NOT NULL,
    ppeProduto              int NOT NULL,
    ppeQuantidade           numeric(12,3),
    ppeStatus               tinyint
);

CREATE TABLE PerfilConsumo (
    idPerfilConsumo         int NOT NULL PRIMARY KEY
);

CREATE TABLE PerfilConsumoProduto (
    pcpPerfilConsumo        int NOT NULL,
    pcpProduto              int,
    pcpGrupoProduto         int
);

CREATE TABLE PerfilConsumoTablet (
    tapTablet               int NOT NULL,
    tapPerfilConsumo        int NOT NULL
);

CREATE TABLE PerfilAvisoTablet (
    tpaPDA                  int NOT NULL,
    tpaPerfilConsumo        int NOT NULL
);

-- ---------------------------------------------------------------- observations, composition

CREATE TABLE Observacoes (
    idObs                   int NOT NULL PRIMARY KEY,
    obsDescricao            varchar(60),
    obsDescrReduzida        varchar(30),
    obsMarcado              tinyint
);

CREATE TABLE ProdutoOBS (
    pobProduto              int NOT NULL,
    pobObs                  int NOT NULL,
    pobOrdem                int
);

CREATE TABLE EmpresaProdutoObs (
    epoEmpresaProduto       int NOT NULL,
    epoObs                  int NOT NULL,
    epoOrdem                int
);

CREATE TABLE ProdutoComposicao (
    idProdutoComposicao     int NOT NULL PRIMARY KEY,
    prcProdutoPrincipal     int NOT NULL,
    prcProduto              int NOT NULL,
    prcQuantidade           numeric(12,4),
    prcUnidade              varchar(6),
    prcDivisorQuant         numeric(12,4),
    prcVLAumento            money,
    prcVLDiminui            money,
    prcExibeVF              tinyint,
    prcPreco                money,
    prcStatus               tinyint
);

-- ---------------------------------------------------------------- assembled products

CREATE TABLE MontagemGrupo (
    idMontagemGrupo         int NOT NULL PRIMARY KEY,
    mgrDescricao            varchar(60)
);

CREATE TABLE MontagemItem (
    idMontagemItem          int NOT NULL PRIMARY KEY,
    moiDescricao            varchar(60),
    moiDescrReduzida        varchar(30),
    moiPossuiMontagemObs    tinyint
);

CREATE TABLE MontagemObs (
    idMontagemObs           int NOT NULL PRIMARY KEY,
    mobMontagemItem         int NOT NULL,
    mobObs                  int NOT NULL,
    mobOrdem                int
);

CREATE TABLE Montagem (
    idMontagem              int NOT NULL PRIMARY KEY,
    monMontagemGrupo        int NOT NULL,
    monMontagemItem         int NOT NULL,
    monOrdem                int,
    monQuantidade           numeric(12,4),
    monValorUnitario        money,
    monPedeQtde             tinyint,
    monCorBotao             int,
    monCorBotaoTexto        int,
    monFontBold             tinyint,
    monAcaoVenda            tinyint,
    monStatus               tinyint
);

CREATE TABLE MontagemEmpresa (
    memMontagem             int NOT NULL,
    memEmpresa              int NOT NULL,
    memValorUnitario        money
);

CREATE TABLE ProdutoMontagemGrupo (
    idProdutoMontagemGrupo  int NOT NULL PRIMARY KEY,
    pmgProduto              int NOT NULL,
    pmgMontagemGrupo        int NOT NULL,
    pmgOrdem                int,
    pmgStatus               tinyint,
    pmgQtdeItens            int,
    pmgObrigaQtdeExata      tinyint,
    pmgFormaCalculo         tinyint
);

-- ---------------------------------------------------------------- services

CREATE TABLE GrupoServico (
    idGrupoServico          int NOT NULL PRIMARY KEY,
    grsDescricao            varchar(100),
    grsStatus               tinyint
);

CREATE TABLE GrupoServicoAmbiente (
    gsaGrupoServico         int NOT NULL,
    gsaAmbiente             int NOT NULL
);

CREATE TABLE Servico (
    idServico               int NOT NULL PRIMARY KEY,
    srvDescricao            varchar(40),
    srvGrupoServico         int,
    srvValorUnitario        money,
    srvPercentual           money,
    srvTipo                 tinyint,
    srvMarcado              tinyint,
    srvValorConsumo         money,
    srvPedirQtde            tinyint,
    srvPedeValor            tinyint,
    srvConsumo              tinyint,
    srvStatus               tinyint,
    srvTele                 tinyint
);

-- ---------------------------------------------------------------- promotions (spc_valida_promocao)

-- prmExcedenteSemPromocao = 1: past the maximum, the excess is sold at the normal price;
-- otherwise the sale is refused (operators with privilege 47 sell it without the promotion).
CREATE TABLE Promocao (
    idPromocao              int NOT NULL PRIMARY KEY,
    prmDescricao            varchar(60),
    prmStatus               tinyint,
    prmEmpresa              int,
    prmDataInicio           datetime,
    prmDataFim              datetime,
    prmExcedenteSemPromocao tinyint
);

-- Promotional unit price and maximum quantity per comanda (null or 0: no maximum).
CREATE TABLE PromocaoItem (
    priPromocao             int NOT NULL,
    priProduto              int NOT NULL,
    priStatus               tinyint,
    priValorUnitario        money,
    priQtdeMaxima           numeric(12,3)
);

CREATE TABLE PromocaoServico (
    prsPromocao             int NOT NULL,
    prsServico              int NOT NULL,
    prsStatus               tinyint,
    prsValorUnitario        money,
    prsQtdeMaxima           numeric(12,3)
);

-- ---------------------------------------------------------------- clients

CREATE TABLE Cliente (
    idCliente               int NOT NULL PRIMARY KEY,
    cliNome                 varchar(100),
    cliFantasia             varchar(60),
    cliCpfCnpj              varchar(20),
    cliRgIe                 varchar(20),
    cliTelefone             varchar(20),
    cliCelular              varchar(20),
    cliNumeroCartao         bigint,
    cliPr_TipoPessoa        tinyint,
    cliTipoObs              tinyint,
    cliObservacao           varchar(255),
    cliDataNasc             datetime,
    cliRestricao            tinyint,
    cliStatus               int,
    cliLimite               numeric(15,2),
    nodeDest                int,
    sysInc                  datetime,
    opeInc                  int,
    sysRegistro             datetime,
    opeAlt                  int
);

-- ---------------------------------------------------------------- comandas

-- RFID card code -> comanda number; any row turns the mapping on.
CREATE TABLE CartaoRFID (
    idCartaoRFID            int NOT NULL PRIMARY KEY,
    crfCodigo               bigint NOT NULL,
    crfNumeroComanda        bigint NOT NULL
);

-- comStatus 0 open, 1 paid, 2 cancelled; comOperacao 0 none, 1 pre-bill, 2 payment, 3 locked,
-- 4/5 payment by mobile device.
CREATE TABLE Comanda (
    idComanda               bigint NOT NULL PRIMARY KEY,
    comNumero               bigint NOT NULL,
    comMesa                 int,
    comDescricaoMesa        varchar(50),
    comStatus               int NOT NULL DEFAULT 0,
    comOperacao             int DEFAULT 0,
    comAbertura             datetime,
    comFechamento           datetime,
    comCheckOut             datetime,
    comCliente              int,
    comNomeCliente          varchar(100),
    comPessoas              int,
    comPrivilegioLancamento int,
    comOcorrenciaReserva    int,
    comAmbiente             int
);

-- Blocked comanda numbers and the reason shown.
CREATE TABLE ComandaBloqueio (
    idComandaBloqueio       int NOT NULL PRIMARY KEY,
    cblNumero               bigint NOT NULL,
    cblMotivo               varchar(200)
);

-- copTipo 0: product line (copProduto), 1: service line (copServico).
CREATE TABLE ComandaProduto (
    idComandaProduto        bigint NOT NULL PRIMARY KEY,
    copComanda              bigint NOT NULL,
    copTipo                 tinyint,
    copProduto              int,
    copServico              int,
    copQuantidade           numeric(12,3),
    copValorUnitario        money,
    copValorTotal           numeric(15,2),
    copDesconto             money,
    copValorConsumo         money,
    copDataHora             datetime,
    copStatus               tinyint,
    copOcorrenciaReservaItem int,
    copPDA                  int,
    copPDV                  int,
    copOperador             int
);

-- Comandas grouped by a tablet on the table (number) it locked.
CREATE TABLE ComandaTablet (
    cotTablet               int NOT NULL,
    cotMesa                 bigint NOT NULL,
    cotComanda              bigint NOT NULL
);

-- ---------------------------------------------------------------- reservations

CREATE TABLE OcorrenciaReserva (
    idOcorrenciaReserva     int NOT NULL PRIMARY KEY,
    oreCliente              int,
    oreDataHoraReserva      datetime,
    oreMesa                 varchar(60),
    oreGuia                 varchar(60),
    oreSituacao             tinyint,
    oreTransporteProprio    tinyint
);

CREATE TABLE OcorrenciaReservaItem (
    idOcorrenciaReservaItem     int NOT NULL PRIMARY KEY,
    oriOcorrenciaReserva        int NOT NULL,
    oriProduto                  int NOT NULL,
    oriQuantidade               numeric(12,3),
    oriQuantidadeAjustadaTablet numeric(12,3),
    oriQuantidadeAnterior       numeric(12,3),
    oriValorUnitario            money,
    oriValorUnitarioAjustado    money,
    oriValorTotal               money,
    oriValorTotalLiquido        money,
    oriDesconto                 money,
    oriStatus                   tinyint,
    oriPDA                      int,
    sysInc                      datetime,
    opeInc                      int
);

CREATE TABLE OcorrenciaReservaPagamento (
    idOcorrenciaReservaPagamento int NOT NULL PRIMARY KEY,
    orpOcorrenciaReserva    int NOT NULL,
    orpStatus               tinyint
);
