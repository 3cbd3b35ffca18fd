/*
 * Loads per-device settings from the database into shared Global state. Default order items go
 * into Global.PrePedido, client-registration and table/tab parameters go into
 * Global.Configuracoes, and the minimum privilege for each operation goes into
 * OperacoesPrivilegio. Each loader filters or binds by Global.IdPDA, so that id and the
 * Global.getDB() connection must be ready before any call. Failures surface as Excecao or
 * Exception after the reader or statement has been closed.
 */
package solmevia.comandaeletronica.data;

import android.util.Log;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.Config;
import solmevia.comandaeletronica.models.EnumChaveCodificacaoComanda;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.EnumObrigarSelecionarServico;
import solmevia.comandaeletronica.models.EnumValidacaoMenorIdade;
import solmevia.comandaeletronica.models.OperacoesPrivilegio;
import solmevia.comandaeletronica.models.PedidoItem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ConfigDB
{
    public void loadPedidoPadrao()
    {
      String sql = "";
      // This extra condition is appended after the status test and limits rows to this device; it
      // starts with AND because the main query already has a WHERE condition.
      sql += "    AND ppePDA = " + Global.IdPDA;

      ResultSet dr = null;
      try
      {
        // A missing ppeStatus counts as 1, so rows with no status are loaded along with rows
        // explicitly set to 1.
        dr =
          Global.getDB().ExecutaQuery(" SELECT "+
          "         ppeProduto, "+
          "         ppeQuantidade " +
          " FROM PedidoPadrao " +
          " INNER JOIN PDA ON idPDA = ppePDA " +
          " WHERE " +
          "    COALESCE(ppeStatus, 1) = 1 "+sql);

        while (dr.next()) {
            // Each product id is resolved through Global.DBLoadedData, so that data must already
            // be loaded; each row builds its own PedidoItem with the row's quantity before passing
            // it to AddItem.
            Produto p = Global.DBLoadedData.getProduto(dr.getInt("ppeProduto"));
            PedidoItem pi = new PedidoItem(p);

          pi.setQuantidade(dr.getDouble("ppeQuantidade"));
          Global.PrePedido.AddItem(pi);
        }

      }
      catch (SQLException e) {
        throw  new Excecao(e);
      }
      finally {
        DBCon.CloseDataReaderWithoutErrors(dr);
      }

    }

  public void loadParametros() throws Exception
  {
    PreparedStatement preparedStatement = null;
    try
    {
      StringBuilder sql = new StringBuilder();
      sql.append("  select \n");
      // Each fn_GetParam call uses the PDA's own company and falls back to its PDV's company when
      // that is null; the outer isnull supplies the default written beside it when the parameter
      // has no value.
      sql.append("        isnull(dbo.fn_GetParam(029,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as ValidarCPFCNPJ  \n");
      sql.append("      , isnull(dbo.fn_GetParam(196,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as ObrigatoriedadeNomeCliente  \n");
      sql.append("      , isnull(dbo.fn_GetParam(198,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as ObrigatoriedadeCpfCliente  \n");
      sql.append("      , isnull(dbo.fn_GetParam(199,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as ObrigatoriedadeRgIeCliente  \n");
      sql.append("      , isnull(dbo.fn_GetParam(200,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as ObrigatoriedadeTelefoneCliente  \n");
      sql.append("      , isnull(dbo.fn_GetParam(202,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as ObrigatoriedadeDataNascimento  \n");
      sql.append("      , isnull(dbo.fn_GetParam(074,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as AbrirComandaAutomatica_ModoMesaComandaManual  \n");
      sql.append("      , isnull(dbo.fn_GetParam(040,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as UtilizaNumeroComandaPorCliente  \n");
      sql.append("      , isnull(dbo.fn_GetParam(259,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as ValidacaoMenorIdade  \n");
      sql.append("      , isnull(dbo.fn_GetParam(079,  ISNULL(pdaEmpresa, pdvEmpresa)) ,'%') as CaracterInicioTrilhaUmMagnetica  \n");
      sql.append("      , isnull(dbo.fn_GetParam(080,  ISNULL(pdaEmpresa, pdvEmpresa)) ,'ç') as CaracterInicioTrilhaDoisMagnetica  \n");
      sql.append("      , isnull(dbo.fn_GetParam(081,  ISNULL(pdaEmpresa, pdvEmpresa)) ,';') as CaracterFimTrilhaMagnetica  \n");
      sql.append("      , isnull(dbo.fn_GetParam(258,  ISNULL(pdaEmpresa, pdvEmpresa)) ,'') as ChaveCodificacaoComanda  \n");
      sql.append("      , isnull(dbo.fn_GetParam(170,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as ValidarChaveCodificacaoComanda  \n");
      sql.append("      , isnull(dbo.fn_GetParam(283,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as ObrigarSelecionarUmServico  \n");
      sql.append("      , isnull(P.parValidaLimiteCliente, 0) ValidarLimiteCliente  \n");
      sql.append("      , isnull(P.parLimitePadrao, 0) LimiteCliente  \n");
      // The count only signals whether CartaoRFID has any row; further down it becomes a yes/no
      // flag.
      sql.append("      , (SELECT COUNT(1) FROM CartaoRFID) UsaTabelaCartaoRFID  \n");
      sql.append("  from pda \n");
      sql.append("  \t   LEFT join pdv on pda.pdaPDV = pdv.idPDV \n");
      sql.append("  \t   LEFT join empresa on idEmpresa = pdvEmpresa \n");
      // Joining Parametro on 1 = 1 attaches its columns to the device row; if that table held
      // several rows the device row would repeat, and only the first row is read below.
      sql.append("  \t   LEFT join (SELECT * FROM Parametro) P on 1 = 1 \n");
      sql.append("  where idPDA = ? \n");

      preparedStatement  = Global.getDB().preparedStatement(sql.toString());
      preparedStatement.setInt(1, Global.IdPDA);

      ResultSet dr = preparedStatement.executeQuery();

      // At most one row is read, and when the device id is not found every setting keeps its
      // previous value.
      if(dr.next())
      {
        Global.Configuracoes.getCadastroCliente().setValidarCpfCnpj(dr.getInt("ValidarCPFCNPJ") == 1);
        // These integer parameters are used as enum ordinals through parseToEnum, so a stored 0
        // selects the first constant of Config.EnumObrigatoriedade.
        Global.Configuracoes.getCadastroCliente().setInformarNome(parseToEnum(dr.getInt("ObrigatoriedadeNomeCliente")));
        Global.Configuracoes.getCadastroCliente().setInformarCpfCnpj(parseToEnum(dr.getInt("ObrigatoriedadeCpfCliente")));
        Global.Configuracoes.getCadastroCliente().setInformarRgIe(parseToEnum(dr.getInt("ObrigatoriedadeRgIeCliente")));
        Global.Configuracoes.getCadastroCliente().setInformarTelefone(parseToEnum(dr.getInt("ObrigatoriedadeTelefoneCliente")));
        Global.Configuracoes.getCadastroCliente().setInformarDataNascimento(parseToEnum(dr.getInt("ObrigatoriedadeDataNascimento")));

        // Only the value 1 switches this on; any other value leaves the previous setting as it was
        // instead of resetting it.
        if(dr.getInt("UtilizaNumeroComandaPorCliente") == 1) {
          Global.Configuracoes.getCadastroCliente().setNumeroComandaPorCliente(EnumNaoSim.Sim);
        }

        Global.Configuracoes.getCadastroCliente().setValidarLimiteCredito(
          EnumNaoSim.fromInt(dr.getInt("ValidarLimiteCliente"))
        );
        Global.Configuracoes.getCadastroCliente().setLimiteCredito(dr.getFloat("LimiteCliente"));
        // Indexing values()[n] requires the stored number to be a valid ordinal; a value past the
        // last constant throws ArrayIndexOutOfBoundsException instead of falling back to a
        // default.
        Global.Configuracoes.getControleMesaComanda().setAbrirComandaAutomaticamente(EnumNaoSim.values()[dr.getInt("AbrirComandaAutomatica_ModoMesaComandaManual")]);
        Global.Configuracoes.getControleMesaComanda().setValidacaoMenorIdade(EnumValidacaoMenorIdade.values()[dr.getInt("ValidacaoMenorIdade")]);
        Global.Configuracoes.getControleMesaComanda().setCaracterInicioTrilhaUm(dr.getString("CaracterInicioTrilhaUmMagnetica"));
        Global.Configuracoes.getControleMesaComanda().setCaracterInicioTrilhaDois(dr.getString("CaracterInicioTrilhaDoisMagnetica"));
        Global.Configuracoes.getControleMesaComanda().setCaracterFimTrilha(dr.getString("CaracterFimTrilhaMagnetica"));
        Global.Configuracoes.getControleMesaComanda().setChaveCodificacaoComanda(dr.getString("ChaveCodificacaoComanda"));
        Global.Configuracoes.getControleMesaComanda().setValidarChaveCodificacaoComanda(
          EnumChaveCodificacaoComanda.fromInt(dr.getInt("ValidarChaveCodificacaoComanda"))
        );
        Global.Configuracoes.getControleMesaComanda().setObrigarSelecionarServico(EnumObrigarSelecionarServico.fromInt(dr.getInt("ObrigarSelecionarUmServico")));
        // Any row in CartaoRFID turns the RFID table on, while an empty table leaves the earlier
        // value unchanged.
        if (dr.getInt("UsaTabelaCartaoRFID")>0)
          Global.Configuracoes.getControleMesaComanda().setUsaTabelaCartaoRFID(EnumNaoSim.Sim);
      }
    } catch (SQLException e) {
      // SQL errors are logged with their stack trace and wrapped in a checked Exception; other
      // exceptions pass through unchanged.
      Log.e("ComfigDB", "Erro:",  e);
      throw new Exception(e);
    } catch (Exception e) {
      throw e;
    } finally {
      // Fechar o statement fecha também o seu ResultSet
      DBCon.CloseStatementWithoutErrors(preparedStatement);
    }
  }

  public void loadOperacoesPrivilegios() throws Exception
  {
    PreparedStatement preparedStatement = null;
    try
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" SELECT \n");
      sql.append("    idOperacao,\n");
      sql.append("    oprDescricao,\n");
      // Operations with no minimum privilege are registered with 0.
      sql.append("    COALESCE(oprPrivilegioMinimo, 0) oprPrivilegioMinimo\n");
      sql.append(" FROM Operacoes\n");

      preparedStatement  = Global.getDB().preparedStatement(sql.toString());
      ResultSet dr = preparedStatement.executeQuery();
      while(dr.next())
      {
        // A null from checkIsValid marks an id that the enum does not cover, and such rows are
        // skipped instead of registered.
        OperacoesPrivilegio.EnumOperacoes operacao = OperacoesPrivilegio.EnumOperacoes.checkIsValid(dr.getInt("idOperacao"));
        if(operacao != null) {
          OperacoesPrivilegio.addOperacao(operacao, dr.getInt("oprPrivilegioMinimo"));
        }
      }

    } catch (SQLException e) {
      throw new Exception(e);
    } catch (Exception e) {
      throw e;
    } finally {
      DBCon.CloseStatementWithoutErrors(preparedStatement);
    }
  }

  /**
   * Maps the stored integer straight onto the enum ordinal, so 1 gives the second constant; a
   * negative or too large value throws ArrayIndexOutOfBoundsException.
   */
  private Config.EnumObrigatoriedade parseToEnum(int value)
  {
    return Config.EnumObrigatoriedade.values()[value];
  }

}
