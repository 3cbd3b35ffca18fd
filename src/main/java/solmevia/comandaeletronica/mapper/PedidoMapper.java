/*
 * Builds a PedidoDTO from a Pedido plus app-wide state held in Global. map fills the comanda
 * section, then the device and operator section, then one ItemDTO per unsaved item. Product items
 * also get observations, composition entries and assembly entries. Service items get percentual,
 * tipo and consumo values taken from the Servico loaded by ServicoDB. The selected ProdutoObs list
 * is split by getIdProdutoComposto: 0 marks an observation and a positive value marks a
 * composition. Global configuration and the current pedido in VendaFacade are read directly, so
 * they must be set before map is called.
 */
package solmevia.comandaeletronica.mapper;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.Comanda;
import solmevia.comandaeletronica.models.ComandaCliente;
import solmevia.comandaeletronica.models.MontagemItemObservacao;
import solmevia.comandaeletronica.models.Pedido;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.models.PedidoItemMontagem;
import solmevia.comandaeletronica.models.ProdutoObs;
import solmevia.comandaeletronica.models.dto.Ambiente;
import solmevia.comandaeletronica.models.dto.Cliente;
import solmevia.comandaeletronica.models.dto.ComposicaoDTO;
import solmevia.comandaeletronica.models.dto.Device;
import solmevia.comandaeletronica.models.dto.ItemDTO;
import solmevia.comandaeletronica.models.dto.MontagemDTO;
import solmevia.comandaeletronica.models.dto.ObservacaoDTO;
import solmevia.comandaeletronica.models.dto.Operador;
import solmevia.comandaeletronica.models.dto.PedidoDTO;
import solmevia.comandaeletronica.uibl.VendaFacade;

import java.util.ArrayList;
import java.util.List;

public class PedidoMapper implements Mapper<Pedido, PedidoDTO> {

    @Override
    public PedidoDTO map(Pedido pedido) {
        PedidoDTO out = new PedidoDTO();
        parseComanda(out, pedido);
        parseDevice(out);
        parseItems(out, pedido);
        return out;
    }

    private void parseItems(PedidoDTO out, Pedido pedido) {
        List<ItemDTO> items = new ArrayList<>();
        // Only items not yet saved are mapped, so items already saved are not sent again.
        for (PedidoItem item : pedido.getItensNaoGravados()) {
            ItemDTO itemDTO = new ItemDTO();
            itemDTO.setObservacaoGeral(item.getObservacaoExtra());
            itemDTO.setQuantidade(item.getQuantidade());
            itemDTO.setValorUnitario(item.getValorUnitario().doubleValue());
            // The gross total and the discount are sent as separate values, not as a net figure.
            itemDTO.setValorTotal(item.getValorTotalBruto());
            itemDTO.setValorDesconto(item.getValorDesconto());
            // Every mapped item goes out with situacao 0.
            itemDTO.setSituacao(0);
            itemDTO.setTipo(item.getTipo());
            if (item.getPromocao() != null) {
                itemDTO.setPromocaoId(item.getPromocao().getId());
            }
            // Items of any other tipo keep only the shared fields set above, with no id or
            // description.
            if (item.getTipo() == PedidoItem.TIPO_PRODUTO) {
                itemDTO.setItemId(item.getProduto().IdProduto);
                itemDTO.setDescricao(item.getProduto().Nome);
                // Status is 2 when the product is flagged DentroPerfilAviso, and 1 otherwise.
                itemDTO.setStatus(item.getProduto().DentroPerfilAviso?2:1);

                // Observations and compositions read the same selected list, and each keeps a
                // disjoint range of getIdProdutoComposto.
                parseObservacoes(itemDTO, item);

                parseComposicoes(itemDTO, item);

                parseMontagens(itemDTO, item);
            } else if (item.getTipo() == PedidoItem.TIPO_SERVICO) {
                itemDTO.setItemId(item.getServico().getId());
                itemDTO.setDescricao(item.getServico().getDescricao());
                itemDTO.setStatus(1);
                // ServicoDB builds these BigDecimals with scale 2 (percentual) and 3 (valor
                // consumo), so the doubles carry at most that precision.
                itemDTO.setPercentual(item.getServico().getPercentual().doubleValue());
                // Sends the enum's getValue code, not its ordinal.
                itemDTO.setTipoServico(item.getServico().getTipo().getValue());
                itemDTO.setValorConsumo(item.getServico().getValorConsumo().doubleValue());
            }
            items.add(itemDTO);
        }
        out.setItens(items);
    }

    private void parseMontagens(ItemDTO itemDTO, PedidoItem item) {
        if (item.getMontagens() != null) {
            for (PedidoItemMontagem montagem : item.getMontagens()) {
                MontagemDTO montagemDTO = new MontagemDTO();
                // Description and extra note come from the nested item, the unit price comes from
                // the ItemMontagem, and quantity and net value come from this montagem.
                montagemDTO.setDescricao(montagem.getItemMontagem().getItem().getDescricao());
                montagemDTO.setMontagemItemId(montagem.getItemMontagem().getId());
                montagemDTO.setObservacaoExtra(montagem.getItemMontagem().getItem().getObservacaoExtra());
                montagemDTO.setQuantidade(montagem.getQuantidade().doubleValue());
                montagemDTO.setValorLiquido(montagem.getValorLiquido().doubleValue());
                montagemDTO.setValorUnitario(montagem.getItemMontagem().getValorUnitario().doubleValue());

                parseMontagemObservacoes(montagemDTO, montagem);

                // The list is created only when its first entry arrives, so an item with no
                // assemblies keeps a null list rather than an empty one. The observation and
                // composition lists follow the same rule.
                if (itemDTO.getMontagens() == null) {
                    itemDTO.setMontagens(new ArrayList<MontagemDTO>());
                }
                itemDTO.getMontagens().add(montagemDTO);
            }
        }
    }

    private void parseMontagemObservacoes(MontagemDTO montagemDTO, PedidoItemMontagem montagem) {
        if (montagem.getItemMontagem().getItem().getObservacoesSelecionadas() != null) {
            for (MontagemItemObservacao mio : montagem.getItemMontagem().getItem().getObservacoesSelecionadas()) {
                ObservacaoDTO observacaoDTO = new ObservacaoDTO();
                observacaoDTO.setId(mio.getIdMontagemItemObservacao());
                observacaoDTO.setDescricao(mio.getDescricao());
                if (montagemDTO.getObservacoes() == null) {
                    montagemDTO.setObservacoes(new ArrayList<ObservacaoDTO>());
                }
                montagemDTO.getObservacoes().add(observacaoDTO);
            }
        }
    }

    private void parseComposicoes(ItemDTO itemDTO, PedidoItem item) {
        if (item.getObservacoesSelecionadas() != null) {
            for (ProdutoObs observacao : item.getObservacoesSelecionadas()) {
                // Only positive ids become compositions. A negative id lands in neither this list
                // nor the observations.
                if (observacao.getIdProdutoComposto() > 0){
                    ComposicaoDTO composicaoDTO = new ComposicaoDTO();
                    composicaoDTO.setId(observacao.getIdProdutoComposicao());
                    composicaoDTO.setQuantidade(observacao.getQuantidade().doubleValue());
                    // The divisor takes the manipulation quantity.
                    composicaoDTO.setDivisor(observacao.getQuantidadeManipulacao().doubleValue());
                    composicaoDTO.setMarcado(observacao.IsMarcado());
                    composicaoDTO.setProdutoCompostoId(observacao.getIdProdutoComposto());
                    composicaoDTO.setQuantidadeOriginal(observacao.getQuantidadeOriginal().doubleValue());
                    composicaoDTO.setUnidade(observacao.getUnidade());
                    composicaoDTO.setValor(observacao.getValorComposicao().doubleValue());
                    if (itemDTO.getComposicoes() == null) {
                        itemDTO.setComposicoes(new ArrayList<ComposicaoDTO>());
                    }
                    itemDTO.getComposicoes().add(composicaoDTO);
                }
            }
        }
    }

    private void parseObservacoes(ItemDTO itemDTO, PedidoItem item) {
        if (item.getObservacoesSelecionadas() != null) {
            for (ProdutoObs observacao : item.getObservacoesSelecionadas()) {
                // Only entries with id 0 are plain observations. The others are handled by
                // parseComposicoes.
                if (observacao.getIdProdutoComposto() == 0){
                    ObservacaoDTO observacaoDTO = new ObservacaoDTO();
                    observacaoDTO.setId(observacao.getIdObservacao());
                    observacaoDTO.setDescricao(observacao.getDescricao());
                    if (itemDTO.getObservacoes() == null) {
                        itemDTO.setObservacoes(new ArrayList<ObservacaoDTO>());
                    }
                    itemDTO.getObservacoes().add(observacaoDTO);
                }
            }
        }
    }

    private void parseDevice(PedidoDTO out) {
        Device deviceDto = new Device();
        // Device identity, operator and PDV all come from Global, so they reflect the logged-in
        // session, not the pedido.
        deviceDto.setId(Global.IdPDA);
        deviceDto.setIp(Global.Configuracoes.getCore().getIpAddress());
        Operador operadorDto = new Operador();
        operadorDto.setId(Global.OperadorAtual);
        operadorDto.setVendedorId(Global.OperadorVendedor);
        deviceDto.setOperador(operadorDto);
        deviceDto.setPdvId(Global.PDV);
        deviceDto.setSerial(Global.SerialDispositivo());
        // Device tipo is always sent as 1.
        deviceDto.setTipo(1);
        deviceDto.setControle(Global.TipoComanda.getValue());
        out.setDevice(deviceDto);
    }

    private void parseComanda(PedidoDTO out, Pedido pedido) {
        Comanda comanda = pedido.getComanda();
        solmevia.comandaeletronica.models.dto.Comanda comandaDto = new solmevia.comandaeletronica.models.dto.Comanda();
        comandaDto.setId(comanda.getId());
        // A numero of 0 falls back to the id, so id 57 with numero 0 is sent as number 57.
        comandaDto.setNumero(comanda.getNumero() == 0 ? comanda.getId() : comanda.getNumero());
        comandaDto.setStatus(comanda.getStatus().ordinal());
        // The blocked-table flag is read from the pedido held by VendaFacade, not from the pedido
        // passed to map.
        comandaDto.setMesaBloqueada(VendaFacade.getPedido().isMesaBloqueada());
        comandaDto.setMesaDescricao(comanda.getDescricaoMesa());
        comandaDto.setMesaId(comanda.getMesa().getId());
        comandaDto.setNumeroMesaBloqueio(comanda.getMesa().getNumero());
        // Zero people is sent as 1.
        comandaDto.setPessoas(comanda.getNumeroPessoas() == 0 ? 1 : comanda.getNumeroPessoas());
        // The ambiente is attached only when one is currently selected. Otherwise the DTO's
        // ambiente is left unset.
        if (Global.Configuracoes.getControleAmbiente().getAmbienteAtual() != null) {
            Ambiente ambienteDto = new Ambiente();
            ambienteDto.setId(Global.Configuracoes.getControleAmbiente().getAmbienteAtual().getId());
            comandaDto.setAmbiente(ambienteDto);
        }
        if (comanda.getCliente() != null) {
            Cliente clienteDto = new Cliente();
            ComandaCliente cc = comanda.getCliente();
            // Id is copied only when positive and name only when non-empty. The Cliente object is
            // still attached even if both were skipped.
            if (cc.getId() > 0) {
                clienteDto.setId(cc.getId());
            }
            if (cc.getNome() != null && cc.getNome().length() > 0) {
                clienteDto.setNome(cc.getNome());
            }
            comandaDto.setCliente(clienteDto);
        }
        out.setComanda(comandaDto);
    }
}
